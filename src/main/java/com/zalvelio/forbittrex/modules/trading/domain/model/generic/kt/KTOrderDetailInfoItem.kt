package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.orders2.OrderEnums

/** One extra line of an order's detail: what it tells, its text and the theme colour it shows in. */
class KTOrderDetailInfoItem(val type: OrderEnums.OrderInfoType, var value: String = "", var colorAttr: Int = 0)
