/*
 * Runs Google Play Billing purchases and matches them with the backend. In fullPurchaseFlow,
 * product details are queried and the billing panel is launched. The result then arrives through
 * purchaseUpdatedListener, which pushes it into the subject that getPaymentObservable created.
 * After that the purchase is charged through BackendManager and, for one-time products, consumed.
 * processPendingProducts walks the user's existing subscription and one-time purchases, reports
 * unhandled ones to the backend, consumes one-time ones and folds every outcome into a
 * GooglePlayPurchasesStatus while showing notifications. Each billing call is an Observable built
 * on the client that prepareProcessor() emits.
 */
package com.ss.common.backend.payment

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.common.backend.BackendManager
import com.ss.common.backend.chargeShopOrder
import com.ss.common.backend.processPendingProduct
import com.ss.common.backend.api.BaseMessageResponse
import com.ss.common.backend.api.GoogleBillingPaymentException
import com.ss.common.backend.api.GooglePendingHistoryPurchase
import com.ss.common.backend.api.GooglePlayPaymentResult
import com.ss.common.backend.api.GooglePlayProduct
import com.ss.common.backend.api.GooglePlayProductType
import com.ss.common.backend.api.GooglePlayPurchasesStatus
import com.ss.common.backend.api.GooglePlayReceipt
import com.ss.common.backend.api.ItemAlreadyOwnedException
import com.ss.common.backend.api.PaymentPendingException
import com.ss.common.backend.api.ShopOrderResponse
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.utils.NotificationActionType
import com.ss.common.utils.NotificationsUtils
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.BehaviorSubject

/**
 * Holds one shared piece of state, the current payment subject. The purchase listener writes to
 * that subject and the purchase flow reads from it, so only one purchase panel can be awaited at a
 * time.
 */
class GoogleBillingManager : BaseGoogleBillingManager() {

    /**
     * Stays null until getPaymentObservable is first called. Until then, every listener result is
     * dropped by the safe calls.
     */
    private var subject: BehaviorSubject<GooglePlayPaymentResult>? = null

    /**
     * Each call replaces the stored subject with a new one. A subject handed out earlier then
     * receives no further listener results, so this must be called before the billing flow is
     * launched, as launchGooglePlayBillingPanel does.
     */
    fun getPaymentObservable(): BehaviorSubject<GooglePlayPaymentResult> {
        val tempSubject: BehaviorSubject<GooglePlayPaymentResult> = BehaviorSubject.create()
        subject = tempSubject
        return tempSubject
    }

    /**
     * Turns each Play purchase update into exactly one terminal signal on the current subject: a
     * value followed by completion, or an error. launchGooglePlayBillingPanel relies on this to
     * finish its zip.
     */
    override val purchaseUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            when {
                // An OK result with a null list skips this branch and falls through to the cancel
                // check and then to the error branch.
                billingResult.isOk() && purchases != null -> {
                    // When several purchases arrive together, only the one with the latest
                    // purchaseTime is reported. An empty list gives null here, and then no branch
                    // below matches.
                    val purchase = purchases.maxByOrNull { it.purchaseTime }
                    logd(
                        "GoogleBillingManager",
                        "Listener: onPurchasesUpdated code ${billingResult.responseCode} ${purchases.size} token ${purchase?.purchaseToken} ${purchase?.orderId} ${purchase?.originalJson} "
                    )

                    // Only PURCHASED and PENDING are handled. Any other state, or a null purchase,
                    // emits nothing and leaves the subject open.
                    when (purchase?.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            logd(
                                "GoogleBillingManager",
                                "product purchased - try to acknowledge"
                            )
                            // pending = false lets fullPurchaseFlow go straight on to charging the
                            // backend order.
                            subject?.onNext(
                                GooglePlayPaymentResult.PurchaseResult(
                                    receipt = GooglePlayReceipt(purchase),
                                    purchase = purchase,
                                    pending = false,
                                    message = billingResult.debugMessage
                                )
                            )
                            subject?.onCompleted()
                        }
                        Purchase.PurchaseState.PENDING -> {
                            logd(
                                "GoogleBillingManager",
                                "product purchase pending"
                            )
                            // pending = true makes fullPurchaseFlow fail with
                            // PaymentPendingException instead of charging.
                            subject?.onNext(
                                GooglePlayPaymentResult.PurchaseResult(
                                    receipt = GooglePlayReceipt(purchase),
                                    purchase = purchase,
                                    pending = true,
                                    message = billingResult.debugMessage
                                )
                            )
                            subject?.onCompleted()
                        }
                    }

                }
                // A cancel is a normal value, not an error. launchGooglePlayBillingPanel maps it
                // to null, and fullPurchaseFlow passes that null on to its caller.
                billingResult.isCanceled() -> {
                    subject?.onNext(
                        GooglePlayPaymentResult.CanceledResult(message = billingResult.debugMessage)
                    )
                    subject?.onCompleted()
                }
                else -> {
                    val purchase = purchases?.maxByOrNull { it.purchaseTime }
                    // ITEM_ALREADY_OWNED gets its own exception type so callers can tell it apart
                    // from other billing failures. Every other code becomes
                    // GoogleBillingPaymentException carrying the debug message.
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            subject?.onError(ItemAlreadyOwnedException(message = billingResult.debugMessage))
                        }
                        else -> {
                            subject?.onError(GoogleBillingPaymentException(message = billingResult.debugMessage))
                        }
                    }

                }
            }
        }

    /**
     * Because of concat, all subscription purchases are handled before one-time purchases, and
     * each purchase is finished before the next one starts. The outcomes are folded into a single
     * status object. An error from a product-details query is not caught per purchase, so it ends
     * the whole stream.
     */
    fun processPendingProducts(): Observable<GooglePlayPurchasesStatus> {
        logd(
            "GoogleBillingManagerRefresh",
            "Init processPendingProducts flow"
        )
        // If neither type yields any result, defaultIfEmpty supplies one None item. The collector
        // ignores it and returns a fresh status with its flags untouched.
        return Observable.concat<GooglePlayPaymentResult>(
            processPendingProductsByType(GooglePlayProductType.SUBS),
            processPendingProductsByType(GooglePlayProductType.INAPP)
        )
            .defaultIfEmpty(GooglePlayPaymentResult.None)
            .map {

                logd(
                    "GoogleBillingManagerRefresh",
                    "Pre Product: $it"
                )
                it
            }
            .collect({
                // This creates a new status object for each subscription. The lambda below mutates
                // it in place as each result arrives.
                GooglePlayPurchasesStatus()
            }, { obj, product ->
                logd(
                    "GoogleBillingManagerRefresh",
                    "Product: $product"
                )
                // Example: a subscription in PENDING state gives PendingResult(success = true),
                // which only sets hasPendingPurchases. A one-time purchase that the backend
                // accepts and that consumes correctly gives a successful ConsumeResult, which
                // shows a success notification and records (productId to true).
                when (product) {
                    is GooglePlayPaymentResult.PendingResult -> {
                        if (product.success) {
                            obj.hasPendingPurchases = true
                        } else {
                            // A failed pending result, which comes from consumePurchase on a
                            // PENDING purchase, counts as failed. It notifies the user and records
                            // (productId to false), but only when the id is non-null.
                            obj.hasFailedPurchases = true
                            notifyFailedPendingPurchase()
                            product.productId?.let {
                                obj.processedPendingPurchases.add(it to false)
                            }
                        }
                    }
                    is GooglePlayPaymentResult.AcknowledgeResult -> {
                        // A failed acknowledge marks the purchase as still pending, not failed.
                        // hasSuccessfulPurchases is still set below for either outcome.
                        if (product.success) {
                            notifySuccessPendingPurchase(product.productName)
                            product.productId?.let {
                                obj.processedPendingPurchases.add(it to true)
                            }
                        } else {
                            obj.hasPendingPurchases = true
                        }
                        obj.hasSuccessfulPurchases = true
                    }
                    is GooglePlayPaymentResult.ConsumeResult -> {
                        // This mirrors the acknowledge case: success notifies and records
                        // (productId to true), failure sets hasPendingPurchases, and
                        // hasSuccessfulPurchases is set either way.
                        if (product.success) {
                            notifySuccessPendingPurchase(product.productName)
                            product.productId?.let {
                                obj.processedPendingPurchases.add(it to true)
                            }
                        } else {
                            obj.hasPendingPurchases = true
                        }
                        obj.hasSuccessfulPurchases = true
                    }
                    is GooglePlayPaymentResult.PurchaseResult -> {

                    }
                    is GooglePlayPaymentResult.CanceledResult -> {

                    }
                    is GooglePlayPaymentResult.None -> {

                    }
                }
            }).prepare()
    }

    /**
     * Shows the same text as a system notification and, when an activity is available, as an
     * in-app notice. Any exception is caught and printed so the collect step above is not broken
     * by a notification problem.
     */
    private fun notifyFailedPendingPurchase() {
        try {
            NotificationsUtils.showNotificationWithAction(
                App.context,
                "There was an issue with processing your last transaction. Please try again, or contact SingSnapSupport for further information.",
                NotificationActionType.SHOP_PRODUCT
            )

            App.weakActivity?.showFrontendNotification("There was an issue with processing your last transaction. Please try again, or contact SingSnapSupport for further information.")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null productName is written into the text as "null" by Kotlin string templates. The
     * try/catch keeps notification failures out of the reconciliation stream.
     */
    private fun notifySuccessPendingPurchase(productName: String?) {
        try {
            val text = "Success! Your purchase of $productName has been processed."

            NotificationsUtils.showNotificationWithAction(
                App.context,
                text,
                NotificationActionType.SHOP_PRODUCT
            )

            App.weakActivity?.showFrontendNotification(text)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Emits zero or more results per purchase, in purchase order. Subscriptions are only reported
     * to the backend, never consumed. One-time purchases are always consumed, after a backend
     * report when they are not yet acknowledged. Already-acknowledged subscriptions produce
     * nothing.
     */
    private fun processPendingProductsByType(type: GooglePlayProductType): Observable<GooglePlayPaymentResult> {
        // defaultIfEmpty guards against the purchase query completing without a list.
        // concatMapIterable then flattens the list into single purchases.
        return getUserPurchasesByType(type)
            .defaultIfEmpty(emptyList())
            .concatMapIterable { it }
            .concatMap { purchase ->
                logd(
                    "GoogleBillingManagerRefresh",
                    "getProductInfo ${purchase.originalJson}"
                )
                // Only the first product id of each purchase is looked up, and first() throws if
                // the purchase lists no products. A failed or empty details query turns into an
                // error that no onErrorReturn below catches.
                getProductInfo(
                    GooglePlayProduct(
                        productId = purchase.products.first(),
                        type,
                        null,
                        true
                    )
                ).map {
                    // The purchase is paired with its details so the next step has both the
                    // purchase state and the product title and price.
                    purchase to it
                }

            }
            .concatMap {
                val purchase = it.first

                val productId = purchase.products.first()
                val product =
                    GooglePlayProduct(
                        productId = productId,
                        type,
                        productDetails = it.second
                    )
                // The title from Play is used as the product name in the success notification
                // text.
                val productName = it.second.title

                logd(
                    "GoogleBillingManagerRefresh",
                    "Product info acquired: Id ${purchase.products.joinToString(
                        ", "
                    )}, Price ${product.price}, One time: ${it.second.oneTimePurchaseOfferDetails?.formattedPrice};"
                )

                // Subscriptions: a pending one is reported as PendingResult(success = true)
                // without contacting the backend, so the collector marks it as still pending.
                if (type == GooglePlayProductType.SUBS) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        return@concatMap Observable.just(
                            GooglePlayPaymentResult.PendingResult(
                                success = true,
                                productId = productId
                            )
                        )
                    } else {
                        // An unacknowledged subscription is sent to the backend with its original
                        // JSON and price. Backend success or failure becomes an AcknowledgeResult,
                        // so a failed report never stops the stream. No acknowledge call to the
                        // billing client is made on this path.
                        if (!purchase.isAcknowledged) {
                            return@concatMap BackendManager.processPendingProduct(
                                purchase.originalJson,
                                product.price
                            ).map {
                                GooglePlayPaymentResult.AcknowledgeResult(
                                    purchase = purchase,
                                    success = true,
                                    message = null,
                                    productName = productName,
                                    productId = productId
                                )
                            }.onErrorReturn { e ->
                                GooglePlayPaymentResult.AcknowledgeResult(
                                    purchase = purchase,
                                    success = false,
                                    message = e.localizedMessage,
                                    productName = productName,
                                    productId = productId
                                )
                            }
                        } else {
                            return@concatMap Observable.empty<GooglePlayPaymentResult>()
                        }
                    }
                } else {
                    // One-time purchases: a pending purchase goes straight to consumePurchase,
                    // which turns a failed consume of a pending purchase into a PendingResult
                    // instead of an error.
                    if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        return@concatMap consumePurchase(purchase, productName)
                    } else {
                        // An acknowledged one-time purchase skips the backend and is only
                        // consumed.
                        if (purchase.isAcknowledged) {
                            return@concatMap consumePurchase(purchase, productName)
                        } else {
                            // Otherwise the backend is told first and the consume runs only after
                            // it emits. onErrorReturn sits after flatMap, so a failure from either
                            // the backend call or the consume becomes a failed ConsumeResult.
                            return@concatMap BackendManager.processPendingProduct(
                                purchase.originalJson,
                                product.price
                            ).flatMap {
                                consumePurchase(purchase, productName)

                            }.onErrorReturn { e ->
                                GooglePlayPaymentResult.ConsumeResult(
                                    purchase,
                                    false,
                                    e.localizedMessage,
                                    productName,
                                    productId
                                )
                            }
                        }
                    }
                }
            }
    }

    /**
     * Always emits exactly one list and then completes. A failed query gives an empty list, so a
     * failure looks the same as having no purchases.
     */
    private fun getUserPurchasesByType(type: GooglePlayProductType): Observable<List<Purchase>> {
        logd(
            "GoogleBillingManagerRefresh",
            "Start: getUserPurchases"
        )
        return prepareProcessor()
            .flatMap { billingClient ->
                QueryPurchasesParams.newBuilder()
                    .setProductType(type.type)
                    .build().let { queryPurchases ->
                        Observable.create<List<Purchase>> { subscriber ->
                            billingClient.queryPurchasesAsync(queryPurchases) { billingResult, list ->
                                logd(
                                    "GoogleBillingManagerRefresh",
                                    "onPurchasesAcquired ${billingResult.responseCode} ${list.size}"
                                )

                                // a failed query is reported as an empty purchase list
                                val purchases = when {
                                    billingResult.isOk() -> {
                                        list.forEach {
                                            logd(
                                                "GoogleBillingManager",
                                                "purchase orderId ${it.orderId} ${it.originalJson}"
                                            )

                                        }
                                        list
                                    }
                                    else -> {
                                        null
                                    }
                                }
                                subscriber.onNext(purchases ?: emptyList())
                                subscriber.onCompleted()
                            }
                        }
                    }

            }.prepare()
    }

    /**
     * Returns a successful AcknowledgeResult at once when Play already marks the purchase as
     * acknowledged, without calling the client. Otherwise it acknowledges by purchase token, and a
     * non-OK response becomes an error.
     */
    private fun acknowledgePurchase(purchase: Purchase, payload: String? = null): Observable<GooglePlayPaymentResult> =
        purchase.products.first().let { productId ->
            when {
                purchase.isAcknowledged -> {
                    Observable.just(
                        GooglePlayPaymentResult.AcknowledgeResult(
                            purchase = purchase,
                            success = true,
                            message = "Purchase already acknowledged",
                            productId = productId
                        )
                    )
                }
                else -> {
                    val token = purchase.purchaseToken
                    prepareProcessor()
                        .flatMap { billingClient ->
                            AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(token)
                                .build()
                                .let { acknowledgePurchaseParams ->
                                    Observable.create<GooglePlayPaymentResult> { subscriber ->
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                            when {
                                                billingResult.isOk() -> {
                                                    subscriber.onNext(
                                                        GooglePlayPaymentResult.AcknowledgeResult(
                                                            purchase = purchase,
                                                            success = true,
                                                            message = billingResult.debugMessage,
                                                            productId = productId
                                                        )
                                                    )
                                                    subscriber.onCompleted()
                                                }
                                                else -> {
                                                    subscriber.onError(
                                                        GoogleBillingPaymentException(
                                                            message = billingResult.debugMessage
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                        }.prepare()

                }
            }
        }

    /**
     * Consumes by purchase token and reports the result under the purchase's first product id. A
     * failure on a non-pending purchase is an error. A failure on a pending purchase is turned
     * into a PendingResult, as described below.
     */
    internal fun consumePurchase(
        purchase: Purchase,
        productName: String? = null
    ): Observable<GooglePlayPaymentResult> {
        val purchaseToken = purchase.purchaseToken
        val productId = purchase.products.first()

        logd(
            "GoogleBillingManager",
            "Start: consumePurchase $productId Products: ${purchase.products}"
        )

        return prepareProcessor()
            .flatMap { billingClient ->
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()
                    .let { consumeParams ->
                        Observable.create<GooglePlayPaymentResult> { subscriber ->
                            billingClient.consumeAsync(consumeParams) { billingResult, token ->
                                logd(
                                    "GoogleBillingManager",
                                    "onConsumeResponse code ${billingResult.responseCode} $token"
                                )
                                when {
                                    billingResult.isOk() -> {
                                        subscriber.onNext(
                                            GooglePlayPaymentResult.ConsumeResult(
                                                purchase = purchase,
                                                success = true,
                                                message = billingResult.debugMessage,
                                                productName = productName,
                                                productId = productId
                                            )
                                        )
                                        subscriber.onCompleted()
                                    }
                                    // A pending purchase whose consume returns DEVELOPER_ERROR is
                                    // treated as still pending, giving PendingResult(success =
                                    // true). Any other failure code gives success = false, which
                                    // the collector reports as a failed purchase.
                                    purchase.purchaseState == Purchase.PurchaseState.PENDING -> {
                                        if (billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                            subscriber.onNext(
                                                GooglePlayPaymentResult.PendingResult(
                                                    success = true,
                                                    productId = productId
                                                )
                                            )
                                            subscriber.onCompleted()
                                        } else {
                                            subscriber.onNext(
                                                GooglePlayPaymentResult.PendingResult(
                                                    success = false,
                                                    productId = productId
                                                )
                                            )
                                            subscriber.onCompleted()
                                        }
                                    }
                                    else -> {
                                        subscriber.onError(
                                            GoogleBillingPaymentException(
                                                message = billingResult.debugMessage
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
            }
            .prepare()
    }

    /**
     * Emits the listener's PurchaseResult for this launch, or null for a cancel. Listener errors
     * pass through as errors.
     */
    private fun launchGooglePlayBillingPanel(product: GooglePlayProduct): Observable<GooglePlayPaymentResult.PurchaseResult?> {
        logd(
            "GoogleBillingManager",
            "Start: processGooglePlay"
        )

        // The subject is created before the flow is launched so the listener has somewhere to push
        // the result.
        val paymentWaitObservable = getPaymentObservable()

        // Emits one Unit whether or not the flow was launched. When productDetails is null or no
        // activity is available, nothing is launched, and the zip keeps waiting on the subject.
        val billingObservable = prepareProcessor()
            .map { billingClient ->
                val productDetails = product.productDetails ?: return@map
                val productDetailsParamsList = listOf(
                    when (product.type) {
                        GooglePlayProductType.INAPP -> {
                            BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                                setProductDetails(productDetails)
                            }.build()
                        }
                        GooglePlayProductType.SUBS -> {
                            BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                                setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                setOfferToken(product.selectedSubscriptionOffer?.offerToken ?: "")
                            }.build()
                        }
                    }
                )

                val billingFlowParams = BillingFlowParams.newBuilder().apply {
                    setProductDetailsParamsList(productDetailsParamsList)
                }.build()

                // Launch the billing flow
                logd(
                    "GoogleBillingManager",
                    "launchBillingFlow"
                )
                App.weakActivity?.let {
                    // The launch response is only logged. The purchase outcome arrives later
                    // through purchaseUpdatedListener.
                    val result = billingClient.launchBillingFlow(it, billingFlowParams)
                    logd(
                        "GoogleBillingManager",
                        "launchBillingFlow Result ${result.responseCode}"
                    )
                    return@map
                }

            }.subscribeOn(AndroidSchedulers.mainThread())

        // zip pairs the launch step's single Unit with the subject's single result, so the output
        // appears only after the user finishes the panel. The product is attached to the result so
        // fullPurchaseFlow can read its price from it.
        return billingObservable.zipWith(paymentWaitObservable, { _, billingResult ->
            (billingResult as? GooglePlayPaymentResult.PurchaseResult)?.also {
                logd(
                    "GoogleBillingManager",
                    "billingFlow PurchaseResult message ${billingResult.message} object: ${it.convert()}"
                )
                it.googleProduct = product
            } ?: run {
                logd(
                    "GoogleBillingManager",
                    "billingFlow failed ${billingResult.message}"
                )
                null
            }
        }).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A query succeeds only with an OK code and at least one match. It emits just the first
     * details entry, and subscriptionId, when set, is looked up instead of productId.
     */
    private fun getProductInfo(product: GooglePlayProduct): Observable<ProductDetails> {
        logd(
            "GoogleBillingManager",
            "Start: getProductInfo ID: ${product.productId} SubID: ${product.subscriptionId} PlanID: ${product.basePlanId} isTrueId ${product.isTrueProductId}"
        )
        return prepareProcessor().flatMap { billingClient ->
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductType(product.type.type)
                            .setProductId(product.subscriptionId ?: product.productId)
                            .build()
                    )
                )
                .build().let { queryProductsParams ->
                    Observable.create<ProductDetails> { subscriber ->
                        billingClient.queryProductDetailsAsync(queryProductsParams) { billingResult, productDetailsList ->
                            logd(
                                "GoogleBillingManager",
                                "queryProductDetailsAsync code Response code ${billingResult.responseCode} Size ${productDetailsList.size} Title ${productDetailsList.firstOrNull()?.title}"
                            )
                            when {
                                billingResult.isOk() -> {
                                    when {
                                        productDetailsList.isEmpty() -> {
                                            subscriber.onError(Exception("Failed to retrieve the product info from Google"))
                                        }
                                        else -> {
                                            subscriber.onNext(productDetailsList[0])
                                            subscriber.onCompleted()
                                        }
                                    }
                                }
                                else -> {
                                    subscriber.onError(
                                        GoogleBillingPaymentException(
                                            message = billingResult.debugMessage
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
        }.prepare()
    }

    /**
     * Sends one query for all products and emits the whole details list, which may be in any order
     * or shorter than the input. An empty list counts as an error.
     */
    private fun getProductsInfo(products: List<GooglePlayProduct>): Observable<List<ProductDetails>> {
        products.forEach { product ->
            logd(
                "GoogleBillingManager",
                "Start: getProductInfo ID: ${product.productId} SubID: ${product.subscriptionId} PlanID: ${product.basePlanId} isTrueId ${product.isTrueProductId}"
            )
        }
        return prepareProcessor().flatMap { billingClient ->
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    products.map { product ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductType(product.type.type)
                            .setProductId(product.subscriptionId ?: product.productId)
                            .build()

                    }
                )
                .build().let { queryProductsParams ->
                    Observable.create<List<ProductDetails>> { subscriber ->
                        billingClient.queryProductDetailsAsync(queryProductsParams) { billingResult, productDetailsList ->
                            logd(
                                "GoogleBillingManager",
                                "queryProductDetailsAsync code Response code ${billingResult.responseCode} Size ${productDetailsList.size} Titled ${productDetailsList.joinToString {
                                    it.title
                                }}"
                            )
                            when {
                                billingResult.isOk() -> {
                                    when {
                                        productDetailsList.isEmpty() -> {
                                            subscriber.onError(Exception("Failed to retrieve the product info from Google"))
                                        }
                                        else -> {
                                            subscriber.onNext(productDetailsList)
                                            subscriber.onCompleted()
                                        }
                                    }
                                }
                                else -> {
                                    subscriber.onError(
                                        GoogleBillingPaymentException(
                                            message = billingResult.debugMessage
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
        }.prepare()
    }

    /**
     * Chain: product details, then the billing panel, then the backend charge, then a consume for
     * one-time products. A cancel yields null and a pending payment yields
     * PaymentPendingException. Any query, billing, backend or consume error ends the flow with
     * that error.
     */
    fun fullPurchaseFlow(
        product: GooglePlayProduct,
        purchaseDetails: ShopPurchaseDetails
    ): Observable<BaseMessageResponse<ShopOrderResponse>?> {

        return getProductInfo(product).flatMap { productDetails ->
            launchGooglePlayBillingPanel(product.copy(productDetails = productDetails))
        }
            .flatMap { paymentResult ->
                when {
                    paymentResult == null -> Observable.just(null)
                    // The pending exception records the product id, the shop category and the
                    // price from Play so the purchase can be followed up later.
                    paymentResult.pending -> Observable.error(
                        PaymentPendingException(
                            paymentResult.message,
                            GooglePendingHistoryPurchase(
                                productId = product.productId,
                                categoryType = purchaseDetails.category,
                                currencyString = paymentResult.googleProduct?.price
                            )
                        )
                    )
                    else -> {
                        // The backend order is charged only after Play reports the purchase as
                        // completed. It is sent the converted receipt and the Play price.
                        BackendManager.chargeShopOrder(
                            purchaseDetails,
                            processorName,
                            paymentResult.convert(),
                            paymentResult.googleProduct?.price
                        )
                            .flatMap { order ->
                                when (product.type) {
                                    // Only one-time products are consumed, and only after the
                                    // order is charged. The consume result is discarded and the
                                    // order is emitted. If the consume fails, the flow errors even
                                    // though the charge has already gone through.
                                    GooglePlayProductType.INAPP -> {
                                        consumePurchase(paymentResult.purchase)
                                            .map {
                                                order
                                            }
                                    }
                                    else -> {
                                        Observable.just(order)
                                    }
                                }
                            }
                    }
                }
            }
    }

    /**
     * Returns a copy of the product with its Play details attached. It fails the same way
     * getProductInfo does.
     */
    fun getFullProductInfo(product: GooglePlayProduct): Observable<GooglePlayProduct> {
        return getProductInfo(product).map { productDetails ->
            product.copy(productDetails = productDetails)
        }
    }

    /**
     * Matches each returned details entry back to its product by subscriptionId or productId.
     * Example: products with ids "a" and "s" where Play returns details only for "a" give the
     * first product its details and the second product null details.
     */
    fun getFullProductsInfo(products: List<GooglePlayProduct>): Observable<List<GooglePlayProduct>> {
        return getProductsInfo(products).map { productInfoList ->
            products.map { product ->
                val id = (product.subscriptionId ?: product.productId)
                var productDetails = productInfoList.find { it.productId == id }
                product.copy(productDetails = productDetails)
            }
        }
    }

    companion object
}
