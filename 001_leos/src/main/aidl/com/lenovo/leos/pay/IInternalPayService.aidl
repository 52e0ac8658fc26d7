package com.lenovo.leos.pay;

import com.lenovo.leos.pay.IPayObserver;

interface IInternalPayService {
    void createOrder(String params, IPayObserver observer);
    void queryPayInfo(String params, IPayObserver observer);
}
