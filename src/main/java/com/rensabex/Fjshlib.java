package com.rensabex;

import android.os.Handler;

/**
 * Java side of the native fjshlib library; the native code calls back into FarCallbackFn.
 */
public class Fjshlib implements FjshlibListener 
{
    /** 委托事件监听器 */
    private FjshlibListener mDelegateListener;
 
    /** Handler对象 */
    private Handler mHandler = new Handler();
 
    static {
        // Runs once when the class loads; if the library is missing, loading the class fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("fjshlib");
    } 
    /**
     * 构造函数
     * @param pListener 事件监听器
     */
    public Fjshlib(FjshlibListener pListener)
    {
        this.mDelegateListener = pListener;
    }
    /**
     * @see com.rensabex.FjshlibListener#FarCallbackFn(String, int, Object, int)
     */
    @Override
    public void FarCallbackFn(String dev_uuid, int what, Object arg1, int arg2)
    {
        //发布到Handler所在线程中执行
        mHandler.post(new Runnable() {
 
            @Override
            public void run()
            {
                mDelegateListener.FarCallbackFn(dev_uuid, what, arg1, arg2);
            }
        });
    }
 
    /**  添加用户设备   
     * @param szUserID   用户 ID
     * @param szDevList  设备列表
     */
    public native void AddUserDevice(String szUserID, String szDevList);
    /** OTA 执行
     * @param szDevUUID 设备 UUID
     * @param nOTAType 升级的类型
     * @param nOTAVersion 需要升级固件的版本号
     * @return 执行结果
     */
    public native int OtaDevice(String szDevUUID, int nOTAType, int nOTAVersion);
 
    /**
     * OTA 可升级版本查询
     *
     * @param nOTAType OTA 升级模块的类型
     * @return OTA 最新的版本号
     */
    public native long OtaGetReadyVersion(int nOTAType);
    /**
     * 查询 OTA 进度
     * @param szDevUUID 设备 UUID
     * @return OTA 升级进度
     */
    public native float OtaGetProgress(String szDevUUID);
}
