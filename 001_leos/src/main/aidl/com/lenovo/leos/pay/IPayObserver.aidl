package com.lenovo.leos.pay;

interface IPayObserver {
    void payResult(String code);
}
