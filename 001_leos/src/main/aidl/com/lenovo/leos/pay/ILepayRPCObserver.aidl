package com.lenovo.leos.pay;

interface ILepayRPCObserver {
    void getResult(String business_Name, String key_Object, String resultString);
}
