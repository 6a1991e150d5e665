package server.im

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the OpenIM server, which can't be had here: the in-memory state behind the OpenIM SDK
 * replacement in stubs/io/openim. The app's backend replacement (server.backend) registers its accounts
 * here and issues their IM tokens, so an account registered over HTTP can log in to IM.
 */
object ImServer {
    class User(val userID: String, @Volatile var nickname: String, @Volatile var faceURL: String)

    val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()

    fun registerUser(userID: String, nickname: String, faceURL: String = ""): User =
        users.compute(userID) { _, old ->
            old?.apply { this.nickname = nickname; this.faceURL = faceURL } ?: User(userID, nickname, faceURL)
        }!!

    /** A new IM token for a registered user; earlier tokens of the user stay valid. */
    fun issueToken(userID: String): String {
        require(users.containsKey(userID)) { "unknown IM user $userID" }
        return UUID.randomUUID().toString().also { tokens[it] = userID }
    }

    /** The user a token was issued to, or null for an unknown token. */
    fun userForToken(token: String): String? = tokens[token]

    fun reset() {
        users.clear()
        tokens.clear()
    }
}
