package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** One option set on an order (post only, reduce only, close...). */
class KTOrderParameterType(val type: OrderEnums.OrderParameter)
