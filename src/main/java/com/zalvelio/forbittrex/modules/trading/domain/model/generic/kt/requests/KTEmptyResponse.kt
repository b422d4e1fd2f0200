package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** The reply of a call whose answer carries nothing the app keeps. */
class KTEmptyResponse
