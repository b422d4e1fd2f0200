/*
 * Bridges the callback-based broker info lookup to a suspended coroutine, copying futures and spot
 * permissions into the permissions item.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import kotlin.coroutines.Continuation

class PermissionsUpdateCallback internal constructor(
    private val permissions: KTAPIPermissionsItem,
    private val continuation: Continuation<Resource<KTEmptyResponse>>
) : OrdersRepository.BrokerInfoCallback {

    override fun onBrokerInfo(brokerInfo: BrokerInfoItem?) {
        // A null brokerInfo disables both, since null == true is false.
        permissions.setEnabledFutures(brokerInfo?.hasFuturesPermission() == true)
        permissions.setSpotEnabled(brokerInfo?.hasSpotPermission() == true)
        // Success is reported even for null brokerInfo; flags are set first so the resumed caller
        // sees them.
        continuation.resumeWith(Result.success(Resource.Success(data = KTEmptyResponse())))
    }
}
