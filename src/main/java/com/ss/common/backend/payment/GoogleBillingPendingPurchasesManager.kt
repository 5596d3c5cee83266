/*
 * Tracks Google Play purchases that are still pending and retries processing them. Each pass
 * publishes its status to a BehaviorSubject, so late subscribers get the latest one, and refetches
 * the user when purchases succeeded. It then either schedules another pass in 30 seconds or clears
 * the stored history. The history lives in Pref.pendingPurchases, and every access to it in this
 * class is synchronized on the instance. getInstance hands out one shared instance.
 */
package com.ss.common.backend.payment

import android.os.Handler
import android.os.Looper
import com.mcxiaoke.koi.ext.cancelAll
import com.mcxiaoke.koi.log.logd
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.GooglePendingHistoryPurchase
import com.ss.common.backend.api.GooglePlayPurchasesStatus
import com.ss.common.backend.api.ShopProductResponse
import com.ss.scenes.payment.ShopCategoryType
import java.util.concurrent.atomic.AtomicBoolean
import rx.Observable
import rx.subjects.BehaviorSubject

class GoogleBillingPendingPurchasesManager {

    private val handler = Handler(Looper.getMainLooper())

    private val processorManager = GoogleBillingManager()
    internal val subject = BehaviorSubject.create<GooglePlayPurchasesStatus>()
    internal val isRefreshPendingPurchasesInProgress = AtomicBoolean(false)

    fun refreshPendingPurchases() {
        logd("GoogleBillingManagerRefresh", "Try to Init processPendingProducts flow")

        // getAndSet returns the old value, so a call made while a pass runs returns at once; every
        // completion path below sets the flag back to false.
        if (isRefreshPendingPurchasesInProgress.getAndSet(true)) return

        processorManager
            .processPendingProducts()
            .subscribe(
                { t ->
                    logd("GoogleBillingManagerRefresh", "processPendingProducts Success")

                    // The user is stored before the status is published, so observers see the
                    // refreshed user; a failed fetch still publishes the status.
                    if (t.hasSuccessfulPurchases) {
                        BackendManager.getUserInfo()
                            .subscribe(
                                { userResponse ->
                                    Pref.user = userResponse
                                    subject.onNext(t)
                                    isRefreshPendingPurchasesInProgress.set(false)
                                },
                                { e ->
                                    e.printStackTrace()
                                    subject.onNext(t)
                                    isRefreshPendingPurchasesInProgress.set(false)
                                }
                            )
                    } else {
                        subject.onNext(t)
                        isRefreshPendingPurchasesInProgress.set(false)
                    }

                    // Stored entries are dropped when their productId equals the first element of
                    // a processed pair.
                    removePendingPurchasesFromHistory(t.processedPendingPurchases.map { it.first })

                    // With nothing pending, the whole stored history is emptied, not only the
                    // processed entries.
                    if (t.hasPendingPurchases) {
                        scheduleRetry()
                    } else {
                        clearHistory()
                    }
                },
                { e ->
                    logd("GoogleBillingManagerRefresh", "processPendingProducts Error ${e.localizedMessage}")
                    isRefreshPendingPurchasesInProgress.set(false)
                    e.printStackTrace()
                }
            )
    }

    fun scheduleRetry() {
        // Cancelling earlier callbacks first keeps repeated calls from stacking timers; 30 * 1000
        // ms is 30 seconds.
        handler.cancelAll()
        handler.postDelayed({ refreshPendingPurchases() }, 30 * 1000)
    }

    fun getObservable(): Observable<GooglePlayPurchasesStatus> {
        return subject.asObservable()
    }

    fun addPendingPurchaseToHistory(purchase: GooglePendingHistoryPurchase) {
        synchronized(this) {
            // Add pending purchase to history
            Pref.pendingPurchases = Pref.pendingPurchases.toMutableList().apply { add(purchase) }
        }
    }

    fun removePendingPurchasesFromHistory(processedPurchases: List<String>) {
        if (processedPurchases.isEmpty()) return

        synchronized(this) {
            // Remove processed items from history
            Pref.pendingPurchases = Pref.pendingPurchases.toMutableList().apply { removeAll { processedPurchases.any { pr -> pr == it.productId } } }
        }
    }

    /**
     * Example: when a stored pending purchase is in MEMBERSHIP, any product whose category is
     * MEMBERSHIP is refused even with a different id; a null category falls back to the product's
     * own category type.
     */
    fun checkIfCanPurchase(purchase: ShopProductResponse, category: ShopCategoryType?): Boolean {
        // Return true only when no pending purchase has the same product id
        // and no pending membership purchase belongs to the same category
        return synchronized(this) {
            Pref.pendingPurchases.none { p ->
                (p.productIdWithoutQuantity == purchase.googleProductIdWithoutQuantity)
                    // A pending membership purchase blocks other purchases in the membership category
                    || (p.categoryType == ShopCategoryType.MEMBERSHIP && p.categoryType == (category ?: purchase.category?.type))
            }
        }
    }

    fun clearHistory() {
        synchronized(this) {
            Pref.pendingPurchases = emptyList()
        }
    }

    companion object {

        private var _instance: GoogleBillingPendingPurchasesManager? = null

        /**
         * Synchronized on the companion, so concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance() = _instance ?: GoogleBillingPendingPurchasesManager().also {
            _instance = it
        }
    }
}
