package com.heytap.msp.push.callback

/** Stand-in for OPPO HeyTap push's result callback (served by no registry here). */
interface ICallBackResultService {
    fun onRegister(responseCode: Int, registerId: String, packageName: String, miniProgramPackageName: String?)
    fun onUnRegister(responseCode: Int, packageName: String, miniProgramPackageName: String?)
    fun onSetPushTime(code: Int, result: String)
    fun onGetPushStatus(code: Int, status: Int)
    fun onGetNotificationStatus(code: Int, status: Int)
    fun onError(errorCode: Int, message: String, packageName: String, miniProgramPackageName: String?)
}
