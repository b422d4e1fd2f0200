package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * A position opened by copying a master; the screens pass it on whole, no member of it is read yet.
 */
class CTMEPositionItem
