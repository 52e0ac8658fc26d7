package com.lenovo.leos.pay;

import com.lenovo.leos.pay.IPayObserver;

interface IPayService {
    void pay(String paramString, IPayObserver observer);
}
