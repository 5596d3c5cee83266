/*
 * Wraps shop-related backend calls as RxJava Observables, as extensions on BackendManager. Each
 * function builds its call object from api straight away, and its OnSubscribe runs that call
 * synchronously with execute() only when someone subscribes, on the IO scheduler, with results
 * delivered on the Android main thread. A 2xx response emits its body and completes, and a 422
 * response is read as the same body type from the error body and also emitted as an ordinary item.
 * Any other status ends in onError with a CustomHttpError built from the error body, and
 * unknown-host and SSL peer failures are replaced by plain Exceptions. snapUser also chains
 * getUserInfo so the stored user is refreshed.
 */
package com.ss.common.backend

import com.google.gson.reflect.TypeToken
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.CustomHttpError
import com.ss.common.backend.api.ErrorReason
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.ProcessPendingProductRequest
import com.ss.common.backend.api.ProcessorTokenResponse
import com.ss.common.backend.api.ShopCategoryResponse
import com.ss.common.backend.api.ShopDistributionProductResponse
import com.ss.common.backend.api.ShopOrderResponse
import com.ss.common.backend.api.ShopPaymentMethodsResponse
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.backend.api.ShopTotalResponse
import com.ss.common.backend.api.SimpleMessageResponse
import com.ss.common.backend.api.UserResponse

import java.net.UnknownHostException

import javax.net.ssl.SSLPeerUnverifiedException

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Returns a cold Observable for the payment method list. The call object is created here, but
 * nothing goes over the network until something subscribes. A Retrofit Call can be executed only
 * once, so each returned Observable should be subscribed once; to retry, call this function again
 * to get a fresh call.
 */
fun BackendManager.getPaymentMethods(): Observable<ShopPaymentMethodsResponse> {
    val res = api.getPaymentMethods()

    val observable = Observable.create(
            object : Observable.OnSubscribe<ShopPaymentMethodsResponse> {
                override fun call(subscriber: Subscriber<in ShopPaymentMethodsResponse>) {
                    val methodName = "getPaymentMethods"
                    try {
                        // execute() blocks until the response arrives. Because of
                        // subscribeOn(Schedulers.io()) at the end, this runs on an IO thread and
                        // not on the subscriber's thread.
                        val response = res.execute()

                        // isSuccessful covers status codes 200 to 299. For those the converted
                        // body is emitted as is, and it can be null when the server sends no body.
                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 is not treated as a failure. The body is read as the success
                            // type and emitted with onNext, and control then falls through to
                            // onCompleted below, so subscribers receive it as an ordinary result
                            // and must inspect its fields to tell it apart from a 200.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Any read or parse problem, such as an empty or non-JSON body,
                                // gives null here, so the item emitted for a 422 can be null.
                                val errorResponse: ShopPaymentMethodsResponse? = try {
                                    response.errorBody()?.charStream()?.let { gson.fromJson(it, ShopPaymentMethodsResponse::class.java) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // The error body is read into a string once because its stream can
                                // be consumed only once, and that same text is then parsed twice:
                                // as SimpleMessageResponse and as the endpoint's own type. If
                                // reading fails, the stack trace is printed and errorString stays
                                // null, which makes both parses below null.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                // Pulls out the server's message and reason fields. A body that is
                                // not JSON, or that has a different shape, gives null and is not
                                // treated as an error.
                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                // ErrorReason.parse receives null when there was no readable body
                                // or no reason field.
                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                // The same text, parsed as the endpoint's response type, is
                                // attached to the error so a handler can read fields specific to
                                // this response.
                                val error = if (errorString != null) try {
                                    gson.fromJson(errorString, ShopPaymentMethodsResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // The message prefers the server's text and falls back to the HTTP
                                // status message. Example: a 500 with body {"message":"Out of
                                // stock","reason":"x"} gives CustomHttpError("Out of stock", 500,
                                // ErrorReason.parse("x"), parsed body). A 502 with an HTML page
                                // gives the HTTP reason phrase, ErrorReason.parse(null) and a null
                                // body.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Returning here skips onCompleted, so a stream that ends in
                                // onError never also completes.
                                return
                            }
                        }

                        // Reached only after a 2xx or a 422, and each of those has already emitted
                        // exactly one item.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        // Only these two exception types are intercepted, and they are logged
                        // under the tag getErrorMessage. Any other exception from execute() leaves
                        // call unchanged.
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The original exception is replaced by a plain Exception whose message is
                        // the localized network_connection_error string, so downstream code can
                        // show its message directly.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // launchMaintenanceScreen runs on the IO thread that is executing call,
                        // before the exception is thrown.
                        launchMaintenanceScreen()
                        // The Exception thrown here carries no message, so a handler that shows
                        // getMessage() gets null.
                        throw Exception()
                    }
                }
            }
    )

    // subscribeOn moves the blocking execute() onto the IO scheduler. observeOn delivers onNext,
    // onError and onCompleted on the Android main thread so subscribers can update views.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Fetches one page of shop categories. Unlike the product listings below, which default to
 * Constants.PER_PAGE, pageSize defaults to Constants.PER_PAGE_TOTAL. page and pageSize go to api
 * with no range check here.
 */
fun BackendManager.getShopCategories(page: Int, pageSize: Int = Constants.PER_PAGE_TOTAL): Observable<ItemsListResponse<ShopCategoryResponse>> {
    val res = api.getShopCategories(page, pageSize)

    val observable = Observable.create(
            object : Observable.OnSubscribe<ItemsListResponse<ShopCategoryResponse>> {
                override fun call(subscriber: Subscriber<in ItemsListResponse<ShopCategoryResponse>>) {
                    val methodName = "getShopCategories"
                    try {
                        // Follows the same status handling as getPaymentMethods; only the types
                        // used for parsing differ.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 emits a page object here just like a successful one, or null
                            // if the body is absent or cannot be parsed.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // A parse failure becomes null and not onError, so the 422 branch
                                // can never fail the stream.
                                val errorResponse: ItemsListResponse<ShopCategoryResponse>? = try {
                                    // Gson is given the full ItemsListResponse type, including
                                    // its ShopCategoryResponse element type.
                                    response.errorBody()?.charStream()?.let { gson.fromJson<ItemsListResponse<ShopCategoryResponse>>(it, object : TypeToken<ItemsListResponse<ShopCategoryResponse>>() {}.type) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // Read once into text because the error body stream cannot be
                                // replayed for the second parse.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // This parse uses the raw ItemsListResponse class with no
                                    // TypeToken, so Gson has no element type. It fills the list
                                    // with its generic map objects and not ShopCategoryResponse
                                    // instances, and code reading the error payload has to treat
                                    // the items that way.
                                    gson.fromJson(errorString, ItemsListResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // Every status other than 2xx and 422, for example 401, 404 or
                                // 500, ends here, with the server's message when it sent one.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Skips the onCompleted call that the success and 422 branches
                                // rely on.
                                return
                            }
                        }

                        // Completes the stream after the single item emitted for a 2xx or a 422.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The network error string is looked up through App.context, so it follows
                        // the device language.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // This exception has no message; the maintenance screen call just before
                        // it is the only visible reaction.
                        throw Exception()
                    }
                }
            }
    )

    // Subscribers receive the page on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Fetches one page of products for the category named by slug. The default pageSize is
 * Constants.PER_PAGE, and slug is not checked here, so an empty slug is sent on to api as is.
 */
fun BackendManager.getShopProducts(slug: String, page: Int, pageSize: Int = Constants.PER_PAGE): Observable<ItemsListResponse<ShopProductResponse>> {
    val res = api.getShopProducts(slug, page, pageSize)

    val observable = Observable.create(
            object : Observable.OnSubscribe<ItemsListResponse<ShopProductResponse>> {
                override fun call(subscriber: Subscriber<in ItemsListResponse<ShopProductResponse>>) {
                    val methodName = "getShopProducts"
                    try {
                        // Blocking call on the IO thread; the page number chosen by the caller is
                        // already bound into res.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 is emitted as a normal ItemsListResponse<ShopProductResponse>
                            // item, so a paging caller cannot tell it from a real page unless it
                            // checks the content.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Null on any parse failure, so the 422 item may be null.
                                val errorResponse: ItemsListResponse<ShopProductResponse>? = try {
                                    // Gson is given the full ItemsListResponse type, including
                                    // its ShopProductResponse element type.
                                    response.errorBody()?.charStream()?.let { gson.fromJson<ItemsListResponse<ShopProductResponse>>(it, object : TypeToken<ItemsListResponse<ShopProductResponse>>() {}.type) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // The error text is kept as a string so that both parses below can
                                // use it.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // As in getShopCategories, the raw class leaves the parsed
                                    // list items as Gson maps and not ShopProductResponse objects.
                                    gson.fromJson(errorString, ItemsListResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // The resulting CustomHttpError carries the status code, so
                                // callers can branch on it. For example, a 404 for an unknown slug
                                // arrives with code 404.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Stops before onCompleted.
                                return
                            }
                        }

                        // One item has been emitted by this point, from either the 2xx or the 422
                        // branch.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // Replaces the unknown-host failure with the localized connection error
                        // message.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Thrown without a message after the maintenance screen is requested.
                        throw Exception()
                    }
                }
            }
    )

    // Same threading as the other calls here: IO for the request and the main thread for results.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Fetches one page of distribution products. There is no category slug; only page and pageSize,
 * which defaults to Constants.PER_PAGE, are sent.
 */
fun BackendManager.getShopDistributionProducts(page: Int, pageSize: Int = Constants.PER_PAGE): Observable<ItemsListResponse<ShopDistributionProductResponse>> {
    val res = api.getShopDistributionProducts(page, pageSize)

    val observable = Observable.create(
            object : Observable.OnSubscribe<ItemsListResponse<ShopDistributionProductResponse>> {
                override fun call(subscriber: Subscriber<in ItemsListResponse<ShopDistributionProductResponse>>) {
                    val methodName = "getShopDistributionProducts"
                    try {
                        // Executes synchronously on the IO scheduler when subscribed.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 becomes an ordinary onNext item holding a page of
                            // ShopDistributionProductResponse, or null.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Parse errors are swallowed into null here.
                                val errorResponse: ItemsListResponse<ShopDistributionProductResponse>? = try {
                                    // Gson is given the full ItemsListResponse type, including
                                    // its ShopDistributionProductResponse element type.
                                    response.errorBody()?.charStream()?.let { gson.fromJson<ItemsListResponse<ShopDistributionProductResponse>>(it, object : TypeToken<ItemsListResponse<ShopDistributionProductResponse>>() {}.type) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // A failure while reading the body only prints a stack trace, and
                                // the error that follows falls back to the HTTP status message.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // Raw-class parse: the list items in this error payload are
                                    // Gson maps and not ShopDistributionProductResponse objects.
                                    gson.fromJson(errorString, ItemsListResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // Uses the server message when present; for example, a 403 whose
                                // body is {"message":"Not allowed"} yields an error with message
                                // Not allowed and code 403.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Ends call without completing.
                                return
                            }
                        }

                        // Completes after the 2xx or 422 item.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The localized message replaces the unknown-host exception text.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // No message on this exception.
                        throw Exception()
                    }
                }
            }
    )

    // Results are delivered on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Fetches a single product by id. productId is not validated here, so an unknown id is reported by
 * whatever status the server returns, through the branches below.
 */
fun BackendManager.getShopProductDetails(productId: Int): Observable<ShopProductResponse> {
    val res = api.getShopProductDetails(productId)

    val observable = Observable.create(
            object : Observable.OnSubscribe<ShopProductResponse> {
                override fun call(subscriber: Subscriber<in ShopProductResponse>) {
                    val methodName = "getShopProductDetails"
                    try {
                        // Runs on the IO thread at subscription time.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 is emitted as a ShopProductResponse item and not as an error.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Here the plain class is enough because ShopProductResponse is
                                // not generic, so no TypeToken is needed.
                                val errorResponse: ShopProductResponse? = try {
                                    response.errorBody()?.charStream()?.let { gson.fromJson(it, ShopProductResponse::class.java) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // Read once into text for the two parses below.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // Parsed as ShopProductResponse so that any product fields the
                                    // server put into the error body reach the handler through
                                    // CustomHttpError.
                                    gson.fromJson(errorString, ShopProductResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // For example, a 404 with no JSON body gives the HTTP reason
                                // phrase, code 404, a reason parsed from null and a null payload.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Returns before onCompleted.
                                return
                            }
                        }

                        // Completes after the single emitted item.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // Unknown host is turned into the localized connection error.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Messageless exception thrown after the maintenance screen call.
                        throw Exception()
                    }
                }
            }
    )

    // The subscriber sees the product on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Fetches one page of option entries for the product group named by slug, each item typed as
 * MessageResponse. The default pageSize is Constants.PER_PAGE.
 */
fun BackendManager.getShopProductsOptions(slug: String, page: Int, pageSize: Int = Constants.PER_PAGE): Observable<ItemsListResponse<MessageResponse>> {
    val res = api.getShopProductsOptions(slug, page, pageSize)

    val observable = Observable.create(
            object : Observable.OnSubscribe<ItemsListResponse<MessageResponse>> {
                override fun call(subscriber: Subscriber<in ItemsListResponse<MessageResponse>>) {
                    val methodName = "getShopProductsOptions"
                    try {
                        // Blocking request, run when subscribed.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 arrives through onNext as a page, or as null.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Null when the body is missing or is not an options page.
                                val errorResponse: ItemsListResponse<MessageResponse>? = try {
                                    // Gson is given the full ItemsListResponse type, including
                                    // its MessageResponse element type.
                                    response.errorBody()?.charStream()?.let { gson.fromJson<ItemsListResponse<MessageResponse>>(it, object : TypeToken<ItemsListResponse<MessageResponse>>() {}.type) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // Kept as text so it can be parsed twice.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // The raw class leaves the list elements as Gson maps here,
                                    // not MessageResponse objects.
                                    gson.fromJson(errorString, ItemsListResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // Error message: the server text if present, otherwise the HTTP
                                // status message.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // No onCompleted after an error.
                                return
                            }
                        }

                        // Completes after a 2xx or 422 item.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The localized connection error message replaces the original.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Thrown with no message.
                        throw Exception()
                    }
                }
            }
    )

    // Main-thread delivery.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Unpacks a ShopPurchaseDetails into the private overload. details.product must not be null, since
 * the !! throws on the caller's thread before any Observable exists. A null isAnonymous counts as
 * false, and a null paymentType sends a null recurring flag. currencyString and token are passed
 * on in the order the overload expects.
 */
fun BackendManager.chargeShopOrder(details: ShopPurchaseDetails, processor: String, token: String? = null, currencyString: String? = null)
        = chargeShopOrder(details.product!!.id, details.quantity, details.recipient?.id, details.paymentType?.isRecurring, details.isAnonymous == true, details.message, processor, currencyString, token)

/**
 * Charges an order through the named processor. Except for productId, processor and anonymous,
 * every argument may be null; only quantity and token get defaults, on the next line.
 */
private fun BackendManager.chargeShopOrder(productId: Int, quantity: Int?, recipientId: Int?, recurring: Boolean?, anonymous: Boolean, message: String?, processor: String, currencyString: String?, token: String? = null): Observable<BaseMessageResponse<ShopOrderResponse>> {
    // A missing quantity is sent as 1 and a missing token as the literal string "token". Example:
    // quantity null and token null send quantity 1 and token "token"; quantity 3 with token "abc"
    // send 3 and "abc". Note that api takes processor and token before anonymous and message, a
    // different order from this function's parameters.
    val res = api.chargeShopOrder(productId, quantity ?: 1, recipientId, recurring, processor, token ?: "token", anonymous, message, currencyString)

    val observable = Observable.create(
            object : Observable.OnSubscribe<BaseMessageResponse<ShopOrderResponse>> {
                override fun call(subscriber: Subscriber<in BaseMessageResponse<ShopOrderResponse>>) {
                    val methodName = "chargeShopOrder"
                    try {
                        // The charge request is only sent when the Observable is subscribed, not
                        // when chargeShopOrder is called.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 from the charge endpoint is emitted as a BaseMessageResponse
                            // item and not as an error, so callers must check its content before
                            // treating the order as placed.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Null on any parse failure; the stream still completes normally
                                // after emitting it.
                                val errorResponse: BaseMessageResponse<ShopOrderResponse>? = try {
                                    // Gson is given the full BaseMessageResponse type, including
                                    // its ShopOrderResponse data type.
                                    response.errorBody()?.charStream()?.let { gson.fromJson<BaseMessageResponse<ShopOrderResponse>>(it, object : TypeToken<BaseMessageResponse<ShopOrderResponse>>() {}.type) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // The error text is read once for the two parses below.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // The raw BaseMessageResponse class leaves the wrapped data as
                                    // a Gson map and not a ShopOrderResponse.
                                    gson.fromJson(errorString, BaseMessageResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // Any non-2xx status other than 422 fails the charge stream with
                                // the server's message when one was sent.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Ends the call without completing.
                                return
                            }
                        }

                        // Completes after the single 2xx or 422 item.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The connection error is reported with the localized message.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Thrown without a message after the maintenance screen call.
                        throw Exception()
                    }
                }
            }
    )

    // Charge results reach the subscriber on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends content and currencyString to the server wrapped in a ProcessPendingProductRequest. The
 * stream is typed Void, so the emitted item carries no data; callers act on the fact that onNext
 * or onCompleted arrived, or on onError.
 */
fun BackendManager.processPendingProduct(content: String, currencyString: String?): Observable<Void> {
    val res = api.processPendingProduct(ProcessPendingProductRequest(content, currencyString))

    val observable = Observable.create(
            object : Observable.OnSubscribe<Void> {
                override fun call(subscriber: Subscriber<in Void>) {
                    val methodName = "processPendingProduct"
                    try {
                        // Executed once on the IO thread per subscription.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 still reaches onNext and then onCompleted, so from the
                            // subscriber's side it looks like success.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Parsing into Void gives no usable value; any exception becomes
                                // null, so the item here is in practice nothing useful.
                                val errorResponse: Void? = try {
                                    response.errorBody()?.charStream()?.let { gson.fromJson(it, Void::class.java) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // The error body text is still read so that the message and reason
                                // can be extracted.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // Parsed with Void, so the payload attached to the error gives
                                    // nothing beyond what the message and reason fields carry.
                                    gson.fromJson(errorString, Void::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // Only the message, code and reason carry information for this
                                // endpoint.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Returns before onCompleted.
                                return
                            }
                        }

                        // Completion is the success signal for this endpoint.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The localized network error replaces the unknown-host exception.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Thrown with no message after the maintenance screen call.
                        throw Exception()
                    }
                }
            }
    )

    // Callbacks run on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Asks the server for the total of quantity units of productId. recurring defaults to null, which
 * is passed on to api unchanged; quantity is sent without a range check, so 0 or a negative value
 * goes to the server as is.
 */
fun BackendManager.getPurchaseTotal(productId: Int, quantity: Int, recurring: Boolean? = null): Observable<ShopTotalResponse> {
    val res = api.getPurchaseTotal(productId, quantity, recurring)

    val observable = Observable.create(
            object : Observable.OnSubscribe<ShopTotalResponse> {
                override fun call(subscriber: Subscriber<in ShopTotalResponse>) {
                    val methodName = "getPurchaseTotal"
                    try {
                        // Each subscription needs its own call, since this call object can only be
                        // executed once.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 total is emitted as a ShopTotalResponse item, so a caller
                            // showing the total should check its fields.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // ShopTotalResponse is not generic, so the plain class is passed
                                // to Gson.
                                val errorResponse: ShopTotalResponse? = try {
                                    response.errorBody()?.charStream()?.let { gson.fromJson(it, ShopTotalResponse::class.java) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // Read once, then reused for both parses.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // The typed payload lets an error handler read total fields if
                                    // the server included them.
                                    gson.fromJson(errorString, ShopTotalResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // For example, a 400 whose body has no message field yields the
                                // HTTP reason phrase with code 400.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // No completion after an error.
                                return
                            }
                        }

                        // Completes after the emitted total.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The unknown-host failure becomes the localized connection error.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Messageless exception after the maintenance screen call.
                        throw Exception()
                    }
                }
            }
    )

    // The total is delivered on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Requests a token for the named processor. processor is passed to api unchanged; the resulting
 * ProcessorTokenResponse is what a caller would then hand to chargeShopOrder as token.
 */
fun BackendManager.getProcessorToken(processor: String): Observable<ProcessorTokenResponse> {
    val res = api.getProcessorToken(processor)

    val observable = Observable.create(
            object : Observable.OnSubscribe<ProcessorTokenResponse> {
                override fun call(subscriber: Subscriber<in ProcessorTokenResponse>) {
                    val methodName = "getProcessorToken"
                    try {
                        // Blocking request executed on the IO scheduler.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 gives a ProcessorTokenResponse item, possibly without a usable
                            // token, and not an error.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Null when the 422 body cannot be parsed.
                                val errorResponse: ProcessorTokenResponse? = try {
                                    response.errorBody()?.charStream()?.let { gson.fromJson(it, ProcessorTokenResponse::class.java) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // The body text is read once and kept as a string.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // Parsed with the non-generic ProcessorTokenResponse class.
                                    gson.fromJson(errorString, ProcessorTokenResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // The error carries the server's message, or the HTTP status text
                                // if the body had none.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Ends without onCompleted.
                                return
                            }
                        }

                        // Completes after the token item.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The localized connection error replaces the original exception.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Thrown with no message.
                        throw Exception()
                    }
                }
            }
    )

    // The token reaches the subscriber on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends quantity units of productId to each listed recipient, with an optional message and
 * anonymity flag.
 */
fun BackendManager.distributeProduct(productId: Int, recipients: List<UserResponse>, quantity: Int, anonymous: Boolean, message: String?): Observable<MessageResponse> {
    // Only the recipients' ids are sent, in list order. An empty list sends an empty id list, and
    // duplicates are kept. Example: recipients with ids 4, 9, 4 send [4, 9, 4].
    val res = api.distributeProduct(productId, recipients.map { it.id }, quantity, anonymous, message)

    val observable = Observable.create(
            object : Observable.OnSubscribe<MessageResponse> {
                override fun call(subscriber: Subscriber<in MessageResponse>) {
                    val methodName = "distributeProduct"
                    try {
                        // The distribution request is sent when the Observable is subscribed.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 is emitted as a MessageResponse item, so the caller has to
                            // read its message to learn that nothing was distributed.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // MessageResponse is parsed directly, with null on any failure.
                                val errorResponse: MessageResponse? = try {
                                    response.errorBody()?.charStream()?.let { gson.fromJson(it, MessageResponse::class.java) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // Kept as text for the two parses that follow.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // The full MessageResponse from the error body is attached to
                                    // the CustomHttpError.
                                    gson.fromJson(errorString, MessageResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // Errors other than 422 fail the stream with the server's message
                                // when present.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Returns before completion.
                                return
                            }
                        }

                        // Completes after the single item.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The localized connection error message is used.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // No message on this exception.
                        throw Exception()
                    }
                }
            }
    )

    // Results are delivered on the main thread.
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Sends amount to userId with an optional message and anonymity flag, then refreshes the stored
 * user. amount is not checked here.
 */
fun BackendManager.snapUser(userId: Int, amount: Int, anonymous: Boolean, message: String?): Observable<MessageResponse> {
    // The request is bound now, and executed when the chained Observable is subscribed.
    val res = api.snapUser(userId, amount, anonymous, message)

    val observable = Observable.create(
            object : Observable.OnSubscribe<MessageResponse> {
                override fun call(subscriber: Subscriber<in MessageResponse>) {
                    val methodName = "snapUser"
                    try {
                        // Runs on the IO scheduler like the others; the user refresh is chained
                        // only after this emits.
                        val response = res.execute()

                        if (response.isSuccessful) {
                            logd("BackendManager", "$methodName-end: success")
                            subscriber.onNext(response.body())

                        } else {

                            // A 422 item, possibly null, still passes through the flatMap below,
                            // so the user refresh runs after a 422 as well.
                            if (response.code() == 422) {

                                logd("BackendManager", "$methodName-end: success 422")

                                // Parse failures give null, and that null is what the subscriber
                                // finally receives from map.
                                val errorResponse: MessageResponse? = try {
                                    response.errorBody()?.charStream()?.let { gson.fromJson(it, MessageResponse::class.java) }
                                } catch (e: Exception) {
                                    null
                                }
                                subscriber.onNext(errorResponse)

                            } else {

                                // Read once into text.
                                val errorString = try {
                                    response.errorBody()?.charStream()?.readText()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }

                                val errorReasonMessageResponse: SimpleMessageResponse? = if (errorString != null)
                                    try {
                                        gson.fromJson(errorString, SimpleMessageResponse::class.java)
                                    } catch (e: Exception) {
                                        null
                                    }
                                else
                                    null

                                val errorReason = ErrorReason.parse(errorReasonMessageResponse?.reason)
                                val error = if (errorString != null) try {
                                    // The payload attached to the error is a MessageResponse.
                                    gson.fromJson(errorString, MessageResponse::class.java)
                                } catch (e: Exception) {
                                    null
                                } else null

                                logd("BackendManager", "$methodName-end: error")
                                // An error here skips the flatMap entirely, so the stored user is
                                // not refreshed after a failed snap.
                                subscriber.onError(CustomHttpError(errorReasonMessageResponse?.message ?: response.message(), response.code(), errorReason, error))
                                // Ends without completing.
                                return
                            }
                        }

                        // Completing after the item lets the flatMap finish once the inner
                        // getUserInfo stream is done.
                        subscriber.onCompleted()

                    } catch (e: UnknownHostException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        // The localized connection error is reported.
                        throw Exception(App.context.getString(R.string.network_connection_error))
                    } catch (e: SSLPeerUnverifiedException) {
                        logd("getErrorMessage", "exception ${e.localizedMessage}")
                        launchMaintenanceScreen()
                        // Thrown with no message after the maintenance screen call.
                        throw Exception()
                    }
                }
            }
    )

    // Refresh the stored user after the snap, then pass the original response on
    return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .flatMap { response ->
                getUserInfo()
                        .doOnNext {
                            // The response is passed on only after this has run; if getUserInfo
                            // fails, its error reaches the subscriber in place of the snap
                            // response. The as? cast makes the screen update a no-op when
                            // weakActivity is null or is not a MainActivity.
                            Pref.user = it
                            (App.weakActivity as? MainActivity)?.displayCurrentUserInfo()
                        }
                        .map { response }
            }
}
