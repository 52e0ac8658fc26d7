package com.lenovo.leos.pay;

import com.lenovo.leos.pay.ILepayRPCObserver;

interface ILepayService {
    void getBalance(String businessName, String params, ILepayRPCObserver observer);
    void reCharge(String businessName, String params, ILepayRPCObserver observer);
    void payment(String businessName, String params, ILepayRPCObserver observer);
    void queryOrderInfo(String businessName, String params, ILepayRPCObserver observer);
}
