package com.rensabex;

public interface FjshlibListener
{
    /** 回调通知
     * @param dev_uuid 设备 UUID
     * @param what 表示类型
     * @param arg1 回调数据
     * @param arg2 数据长度
     */
    void FarCallbackFn(String dev_uuid, int what, Object arg1, int arg2);
}
