package com.heytap.msp.push.mode

/** Stand-in for an OPPO HeyTap push data message (served by no registry here). */
class DataMessage(val title: String?, val content: String?, val notifyID: Int)
