package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * The changes made to a copier in the copier dialog: the edited copier, which settings changed,
 * the balance and leverage modes chosen, and the master user picked for it.
 */
class CTMEUpdateCopierInfoRequest(val copierInfo: CTMECopierInfoItem?) {
    val updateTypes = LinkedHashSet<CTMEUpdateCopierInfoType>()
    var balanceType: CTMECopierBalanceType? = null
    var leverageType: CTMECopierLeverageType? = null
    var user: CTMEUserItem? = null

    fun copierInfo(): CTMECopierInfoItem = copierInfo!!

    fun addUpdateType(type: CTMEUpdateCopierInfoType) {
        updateTypes.add(type)
    }
}
