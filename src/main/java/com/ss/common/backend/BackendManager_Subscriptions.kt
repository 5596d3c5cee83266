/*
 * Wraps nine backend calls for subscriptions, memberships, payments and refunds as RxJava 1
 * Observables, each running one blocking Retrofit request per subscription. Every function takes
 * the same path: on a 2xx reply it emits the parsed body and completes, on HTTP 422 it emits a
 * body parsed from the error payload and completes, and on any other status it signals a
 * CustomHttpError built from the error payload. DNS failures and unverified TLS peers become
 * thrown exceptions; the TLS case first opens the maintenance screen. Requests run on the IO
 * scheduler, and every result and error is delivered on the Android main thread.
 */
package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.SubscriptionHistoryResponse
import com.ss.common.backend.api.SubscriptionPaymentResponse
import java.net.UnknownHostException
import javax.net.ssl.SSLPeerUnverifiedException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

//----------------------
// Subscriptions
//----------------------



fun BackendManager.getActiveSubscriptions(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PaymentHistoryResponse>> {
  // Observable.create runs this block again for every subscriber, so each subscribe issues a fresh
  // request, and subscribing twice to one returned Observable makes two network calls.
  return Observable.create<ItemsListResponse<PaymentHistoryResponse>> { subscriber ->
    val tag = "getActiveSubscriptions"

    // Only UnknownHostException and SSLPeerUnverifiedException are caught; any other failure from
    // execute(), such as a timeout, leaves the block with its own type and message.
    try {
      // execute() blocks until the reply arrives, which is why subscribeOn(Schedulers.io()) below
      // is needed; without it the call would block whichever thread subscribes, including the main
      // thread.
      val response = api.getActiveSubscriptions(page, pageSize, sorters, query).execute()

      // isSuccessful covers status codes 200 through 299. The body is emitted as it is, so an
      // empty reply such as a 204 emits null.
      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        // A 422 status is treated as a normal result rather than an error. Its payload is parsed
        // into the same list type as the success path, and the stream then reaches onCompleted
        // below.
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            // The anonymous TypeToken subclass keeps PaymentHistoryResponse as the element type at
            // runtime, so Gson builds typed items. Malformed JSON gives null, and so does a
            // missing error body, so subscribers on the 422 path must accept a null value.
            try { gson.fromJson<ItemsListResponse<PaymentHistoryResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<PaymentHistoryResponse>>() {}.type) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            // If reading the stream fails, the failure is printed and the text becomes null; the
            // error is then still reported below, but with the HTTP status alone.
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            // SimpleMessageResponse supplies the message text and the reason. When the text is not
            // JSON of that shape, errorResponse is null, and the message falls back to the HTTP
            // reason phrase in the onError call.
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          // errorResponse?.reason is null when the body was missing, unreadable or unparsable, and
          // that null is passed straight to ErrorReason.parse.
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            // Gson parses this with the raw ItemsListResponse class, so it has no element type.
            // Any field declared with the type parameter is filled with Gson's generic maps and
            // lists rather than PaymentHistoryResponse objects.
            try { gson.fromJson(it, ItemsListResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          // For example, a 500 reply with an HTML body gives response.message() as the text, 500
          // as the code, ErrorReason.parse(null) as the reason and a null apiResult. A JSON body
          // with a message field puts that message first instead.
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          // Returning here skips onCompleted, because under the Rx contract a stream that has
          // signalled onError must not also complete.
          return@create
        }
      }

      // Both the 2xx path and the 422 path reach this line, so each of them emits exactly one
      // value and then completes.
      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      // The host name could not be resolved. The original exception is replaced by a plain
      // Exception carrying the localized network-connection string, and since it is thrown out of
      // the create block, RxJava delivers it to the subscriber's onError.
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      // This call runs on the IO thread, before the throw. The Exception that follows has no
      // message, so callers that show e.message get null.
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Uses the same request, 422 and error handling as getActiveSubscriptions, but calls the
 * active-memberships endpoint. page, pageSize (Constants.PER_PAGE by default), sorters and query
 * are forwarded unchanged.
 */
fun BackendManager.getActiveMemberships(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PaymentHistoryResponse>> {
  return Observable.create<ItemsListResponse<PaymentHistoryResponse>> { subscriber ->
    val tag = "getActiveMemberships"

    try {
      val response = api.getActiveMemberships(page, pageSize, sorters, query).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            // The payload is read straight from the stream here, since this branch parses it only
            // once and does not need the stored-text step used in the branch below.
            try { gson.fromJson<ItemsListResponse<PaymentHistoryResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<PaymentHistoryResponse>>() {}.type) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            // Gson parses this as an untyped list, as in getActiveSubscriptions, so code that
            // reads apiResult from the CustomHttpError must not cast its items to
            // PaymentHistoryResponse.
            try { gson.fromJson(it, ItemsListResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          // The server's message takes priority over the HTTP reason phrase; the status code is
          // always passed, so callers can branch on it even when both texts are empty.
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Works like getActiveSubscriptions against the received-subscriptions endpoint and returns the
 * same ItemsListResponse of PaymentHistoryResponse, so the same list screens can render either
 * result.
 */
fun BackendManager.getReceivedSubscriptions(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PaymentHistoryResponse>> {
  return Observable.create<ItemsListResponse<PaymentHistoryResponse>> { subscriber ->
    val tag = "getReceivedSubscriptions"

    try {
      val response = api.getReceivedSubscriptions(page, pageSize, sorters, query).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        // Any status other than 422 outside 200 to 299, such as 401 or 404, falls through to the
        // CustomHttpError branch below.
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            try { gson.fromJson<ItemsListResponse<PaymentHistoryResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<PaymentHistoryResponse>>() {}.type) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            try { gson.fromJson(it, ItemsListResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      // onCompleted is reached only after exactly one onNext, whether that value came from a 2xx
      // reply or a 422 reply.
      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Works like getActiveMemberships against the received-memberships endpoint, with the same paging
 * defaults and error mapping.
 */
fun BackendManager.getReceivedMemberships(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PaymentHistoryResponse>> {
  return Observable.create<ItemsListResponse<PaymentHistoryResponse>> { subscriber ->
    val tag = "getReceivedMemberships"

    try {
      val response = api.getReceivedMemberships(page, pageSize, sorters, query).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            try { gson.fromJson<ItemsListResponse<PaymentHistoryResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<PaymentHistoryResponse>>() {}.type) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            try { gson.fromJson(it, ItemsListResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      // Exceptions thrown after this point in the catch blocks never reach onCompleted, so a
      // subscriber sees either completion or an error, never both.
      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}



/**
 * Fetches one page of payments, with the same control flow and the same PaymentHistoryResponse
 * list type as the subscription queries above.
 */
fun BackendManager.getPayments(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PaymentHistoryResponse>> {
  return Observable.create<ItemsListResponse<PaymentHistoryResponse>> { subscriber ->
    val tag = "getPayments"

    try {
      val response = api.getPayments(page, pageSize, sorters, query).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            try { gson.fromJson<ItemsListResponse<PaymentHistoryResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<PaymentHistoryResponse>>() {}.type) } catch (e: Exception) { null }
          }
          // The value emitted here may be null when the 422 body is missing or does not parse as a
          // list.
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            try { gson.fromJson(it, ItemsListResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Fetches one page of refunded payments; apart from the endpoint, it matches getPayments.
 */
fun BackendManager.getRefundedPayments(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<PaymentHistoryResponse>> {
  return Observable.create<ItemsListResponse<PaymentHistoryResponse>> { subscriber ->
    val tag = "getRefundedPayments"

    try {
      val response = api.getRefundedPayments(page, pageSize, sorters, query).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            try { gson.fromJson<ItemsListResponse<PaymentHistoryResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<PaymentHistoryResponse>>() {}.type) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            // Gson parses this as an untyped list, so its generic fields hold Gson's default maps,
            // as in the other list queries.
            try { gson.fromJson(it, ItemsListResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Sends a cancel request for one subscription id and returns a single MessageResponse rather than
 * a paged list, but keeps the same 2xx, 422 and error mapping.
 */
fun BackendManager.cancelSubscription(subscriptionId: String): Observable<MessageResponse> {
  return Observable.create<MessageResponse> { subscriber ->
    val tag = "cancelSubscription"

    try {
      val response = api.cancelSubscription(subscriptionId).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            // MessageResponse is not generic, so a plain class literal is enough for Gson here and
            // no TypeToken is needed.
            try { gson.fromJson(it.charStream(), MessageResponse::class.java) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            // Unlike the list queries, this parses the error payload into the full MessageResponse
            // type, so apiResult carries typed fields.
            try { gson.fromJson(it, MessageResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      // A network failure during cancellation surfaces as the same localized network-connection
      // message used by every query in this file.
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}


/**
 * Loads the details of one subscription by id as a SubscriptionHistoryResponse, using the same
 * success, 422 and error paths.
 */
fun BackendManager.getSubscription(subscriptionId: String): Observable<SubscriptionHistoryResponse> {
  return Observable.create<SubscriptionHistoryResponse> { subscriber ->
    val tag = "getSubscription"

    try {
      val response = api.getSubscription(subscriptionId).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            // The 422 payload is parsed into SubscriptionHistoryResponse; any parse failure turns
            // into a null emission, not an error.
            try { gson.fromJson(it.charStream(), SubscriptionHistoryResponse::class.java) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            // The same text is parsed both as SimpleMessageResponse above and as
            // SubscriptionHistoryResponse here, so a single body can fill the message, the reason
            // and the typed result together.
            try { gson.fromJson(it, SubscriptionHistoryResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}



/**
 * Fetches one page of the payments for one subscription. subscriptionId comes before the paging
 * arguments, and the items are SubscriptionPaymentResponse rather than PaymentHistoryResponse.
 */
fun BackendManager.getSubscriptionPayments(subscriptionId: String, page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<SubscriptionPaymentResponse>> {
  return Observable.create<ItemsListResponse<SubscriptionPaymentResponse>> { subscriber ->
    val tag = "getSubscriptionPayments"

    try {
      val response = api.getSubscriptionPayments(subscriptionId, page, pageSize, sorters, query).execute()

      if (response.isSuccessful) {
        logd("BackendManager", "${tag}-end: success")
        subscriber.onNext(response.body())
      } else {
        if (response.code() == 422) {
          logd("BackendManager", "${tag}-end: success 422")
          val successResponse = response.errorBody()?.let {
            // The TypeToken here names SubscriptionPaymentResponse, so a 422 body gives typed
            // items, matching the success path's element type.
            try { gson.fromJson<ItemsListResponse<SubscriptionPaymentResponse>>(it.charStream(), object : TypeToken<ItemsListResponse<SubscriptionPaymentResponse>>() {}.type) } catch (e: Exception) { null }
          }
          subscriber.onNext(successResponse)
        } else {
          // The error body can only be read once, so its text is kept and parsed twice
          val errorText = try {
            response.errorBody()?.charStream()?.readText()
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          val errorResponse = errorText?.let {
            try { gson.fromJson(it, SimpleMessageResponse::class.java) } catch (e: Exception) { null }
          }
          val apiError = ErrorReason.parse(errorResponse?.reason)
          val apiResult = errorText?.let {
            // The error payload is again parsed as an untyped ItemsListResponse, so its items are
            // generic Gson objects, not SubscriptionPaymentResponse.
            try { gson.fromJson(it, ItemsListResponse::class.java) } catch (e: Exception) { null }
          }

          logd("BackendManager", "${tag}-end: error")
          subscriber.onError(CustomHttpError(errorResponse?.message ?: response.message(), response.code(), apiError, apiResult))
          return@create
        }
      }

      subscriber.onCompleted()
    } catch (e: UnknownHostException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      throw Exception(App.context.getString(R.string.network_connection_error))
    } catch (e: SSLPeerUnverifiedException) {
      logd("getErrorMessage", "exception ${e.localizedMessage}")
      launchMaintenanceScreen()
      // As in every other function, this message-less Exception follows the maintenance screen
      // launch, and the subscriber receives it on the main thread.
      throw Exception()
    }
  }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
}
