package com.meizu.cloud.pushsdk.handler

/** Stand-in for a Meizu push message (served by no registry here); none arrives without a push server. */
class MzPushMessage
