package com.vivo.push.listener

/** Stand-in for vivo push's query listener (served by no registry here). */
interface IPushQueryActionListener {
    fun onSuccess(regId: String?)
    fun onFail(errCode: Int?)
}
