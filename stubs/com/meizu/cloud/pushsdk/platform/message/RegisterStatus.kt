package com.meizu.cloud.pushsdk.platform.message

/** Stand-ins for the Meizu push SDK's status messages (served by no registry here). */
data class RegisterStatus(val pushId: String?)

data class UnRegisterStatus(val code: String?)

class PushSwitchStatus

class SubTagsStatus

class SubAliasStatus
