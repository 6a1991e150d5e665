package com.vivo.push.model

/** Stand-ins for vivo push's messages (served by no registry here). */
class UnvarnishedMessage(val message: String?)

class UPSNotificationMessage(val title: String?, val content: String?)
