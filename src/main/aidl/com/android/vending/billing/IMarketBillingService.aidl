package com.android.vending.billing;

import android.os.Bundle;

// Google Play's in-app billing service, bound with MarketBillingService.BIND
interface IMarketBillingService {
	Bundle sendBillingRequest(in Bundle bundle);
}
