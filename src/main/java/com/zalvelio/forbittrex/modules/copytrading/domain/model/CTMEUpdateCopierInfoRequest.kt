package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * The changes made to a copier in the copier dialog: the edited copier, which settings changed,
 * and the balance and leverage modes chosen.
 */
class CTMEUpdateCopierInfoRequest(val copierInfo: CTMECopierInfoItem?) {
    val updateTypes = LinkedHashSet<CTMEUpdateCopierInfoType>()
    var balanceType: CTMECopierBalanceType? = null
    var leverageType: CTMECopierLeverageType? = null

    fun addUpdateType(type: CTMEUpdateCopierInfoType) {
        updateTypes.add(type)
    }
}
