// Stand-in for the app's backend (see BackendStandIn.kt): GoTrue (/auth/v1) with users kept in
// memory, HS256 access tokens signed with a local secret, refresh tokens, one-time codes and
// magic links that end in the app's deep link (notes/backend.md section 1).
package standin.backend

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class Auth(private val backend: BackendStandIn) {
    class User(
        val id: String,
        val email: String?,
        val phone: String?,
        var passwordHash: String?,
        val metadata: JsonObject,
        val createdAt: String = nowIso(),
        var lastSignInAt: String = nowIso(),
    )

    /** A sent one-time code; [link] opens `/auth/v1/verify`, which redirects to the app's deep link. */
    class Mail(val to: String, val type: String, val code: String, val tokenHash: String, val link: String, val challenge: String?)

    private class Session(val id: String, val userId: String)

    val users = CopyOnWriteArrayList<User>()
    val mails = CopyOnWriteArrayList<Mail>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val authCodes = ConcurrentHashMap<String, Pair<String, String>>()
    private val random = SecureRandom()

    fun user(id: String?): User? = users.firstOrNull { it.id == id }
    fun userByEmail(email: String?): User? = users.firstOrNull { email != null && it.email == email.trim().lowercase() }
    fun userByPhone(phone: String?): User? = users.firstOrNull { phone != null && it.phone == digits(phone) }

    fun handle(req: Req, rest: String): Reply = when (req.method to rest.trim('/')) {
        "POST" to "signup" -> signUp(req)
        "POST" to "token" -> token(req)
        "POST" to "otp", "POST" to "magiclink" -> otp(req)
        "POST" to "verify" -> verify(req.json.str("token_hash") ?: req.json.str("token"), req.json.str("email") ?: req.json.str("phone"))
            .let { (user, _) -> Reply.json(200, session(user)) }
        "GET" to "verify" -> verifyLink(req)
        "POST" to "logout" -> logout(req)
        "GET" to "user" -> Reply.json(200, userJson(current(req)))
        "GET" to "authorize" -> throw AuthError(400, "validation_failed", "Unsupported provider: Provider ${req.q("provider")} could not be found")
        "GET" to "settings" -> Reply.json(200, obj(
            "external" to mapOf("email" to true, "phone" to true, "google" to false, "apple" to false),
            "disable_signup" to false, "mailer_autoconfirm" to true, "phone_autoconfirm" to true,
        ))
        "GET" to "health" -> Reply.json(200, obj("name" to "GoTrue", "description" to "stand-in"))
        else -> throw AuthError(404, "not_found", "Not found: ${req.method} /auth/v1/$rest")
    }

    private fun signUp(req: Req): Reply {
        val body = req.json
        val password = body.str("password").orEmpty()
        val email = body.str("email")?.trim()?.lowercase()
        val phone = body.str("phone")?.let(::digits)
        when {
            email == null && phone.isNullOrEmpty() -> throw AuthError(400, "validation_failed", "Signup requires a valid password and email or phone")
            email != null && !Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(email) ->
                throw AuthError(400, "validation_failed", "Unable to validate email address: invalid format")
            password.length < 6 -> throw AuthError(422, "weak_password", "Password should be at least 6 characters.")
            userByEmail(email) != null || (phone != null && userByPhone(phone) != null) ->
                throw AuthError(422, "user_already_exists", "User already registered")
        }
        val user = User(uuid(), email, phone, hash(password), body["data"] as? JsonObject ?: JsonObject(emptyMap()))
        users += user
        // The new account's profile holds the callsign and name given at sign-up (the app sends
        // them for nothing else), unless another account has that callsign.
        val callsign = user.metadata.str("callsign")?.trim()
        if (!callsign.isNullOrEmpty() && backend.db.first("profiles") { it.str("callsign").equals(callsign, ignoreCase = true) } == null) {
            backend.db.insert("profiles", obj("id" to user.id, "callsign" to callsign, "display_name" to user.metadata.str("display_name").orEmpty()))
        }
        // Accounts are confirmed at once, so sign-up returns a session.
        return Reply.json(200, session(user))
    }

    private fun token(req: Req): Reply {
        val body = req.json
        return when (req.q("grant_type")) {
            "password" -> {
                val user = (body.str("email")?.let(::userByEmail) ?: body.str("phone")?.let(::userByPhone))
                    ?.takeIf { it.passwordHash != null && it.passwordHash == hash(body.str("password").orEmpty()) }
                    ?: throw AuthError(400, "invalid_credentials", "Invalid login credentials")
                Reply.json(200, session(user))
            }
            "refresh_token" -> {
                // A refresh keeps the same session id and leaves the used refresh token valid next
                // to the new one, unlike GoTrue, which rotates refresh tokens and revokes the one
                // used.
                val session = body.str("refresh_token")?.let(refreshTokens::get)?.let(sessions::get)
                    ?: throw AuthError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                val user = user(session.userId) ?: throw AuthError(400, "user_not_found", "User not found")
                Reply.json(200, session(user, session.id))
            }
            "pkce" -> {
                val (userId, challenge) = body.str("auth_code")?.let(authCodes::remove)
                    ?: throw AuthError(404, "flow_state_not_found", "invalid flow state, no valid flow state found")
                if (s256(body.str("code_verifier").orEmpty()) != challenge) throw AuthError(403, "bad_code_verifier", "code challenge does not match previously saved code verifier")
                Reply.json(200, session(user(userId)!!))
            }
            else -> throw AuthError(400, "unsupported_grant_type", "unsupported_grant_type")
        }
    }

    /** Sends (records) a one-time code and magic link; creates the user on first use if asked. */
    private fun otp(req: Req): Reply {
        val body = req.json
        val email = body.str("email")?.trim()?.lowercase()
        val phone = body.str("phone")?.let(::digits)
        val to = email ?: phone ?: throw AuthError(400, "validation_failed", "An email address or phone number is required")
        if ((email?.let(::userByEmail) ?: phone?.let(::userByPhone)) == null) {
            if (body.str("create_user") == "false") throw AuthError(422, "otp_disabled", "Signups not allowed for otp")
            users += User(uuid(), email, phone, null, body["data"] as? JsonObject ?: JsonObject(emptyMap()))
        }
        val code = (100000 + random.nextInt(900000)).toString()
        val hash = s256("$to:$code:${random.nextLong()}").take(40)
        val redirect = req.q("redirect_to") ?: "anonincog://auth-callback"
        val link = "${req.base}/auth/v1/verify?token=$hash&type=magiclink&redirect_to=${URLEncoder.encode(redirect, "UTF-8")}"
        mails += Mail(to, "magiclink", code, hash, link, body.str("code_challenge"))
        return Reply.json(200, obj())
    }

    /** The user a code or link stands for; each is used once. */
    private fun verify(token: String?, to: String?): Pair<User, Mail> {
        // Codes and links here never expire, and an earlier unused code still matches after a
        // newer one was sent; GoTrue expires them after a set time. The verification type the
        // client sends is ignored here, while GoTrue's verify endpoint requires it.
        val mail = mails.lastOrNull { it.tokenHash == token || (it.code == token && (to == null || it.to == to.trim().lowercase() || it.to == digits(to))) }
            ?: throw AuthError(403, "otp_expired", "Token has expired or is invalid")
        mails.remove(mail)
        val user = userByEmail(mail.to) ?: userByPhone(mail.to) ?: throw AuthError(403, "otp_expired", "Token has expired or is invalid")
        return user to mail
    }

    /** The link in the mail: a redirect to the app's deep link, tokens in the fragment (or a PKCE code). */
    private fun verifyLink(req: Req): Reply {
        val (user, mail) = verify(req.q("token"), null)
        val redirect = req.q("redirect_to") ?: "anonincog://auth-callback"
        val location = if (mail.challenge != null) {
            val code = uuid()
            authCodes[code] = user.id to mail.challenge
            "$redirect?code=$code"
        } else {
            val s = session(user)
            "$redirect#access_token=${s.str("access_token")}&expires_at=${s.str("expires_at")}&expires_in=${s.str("expires_in")}" +
                "&refresh_token=${s.str("refresh_token")}&token_type=bearer&type=${mail.type}"
        }
        return Reply.empty(303, mapOf("Location" to location))
    }

    private fun logout(req: Req): Reply {
        val claims = claims(req.bearer) ?: throw AuthError(401, "no_authorization", "This endpoint requires a valid Bearer token")
        val sessionId = claims.str("session_id")
        val userId = claims.str("sub")
        val ended = when (req.q("scope") ?: "global") {
            "local" -> sessions.values.filter { it.id == sessionId }
            "others" -> sessions.values.filter { it.userId == userId && it.id != sessionId }
            else -> sessions.values.filter { it.userId == userId }
        }.map { it.id }.toSet()
        ended.forEach { sessions.remove(it) }
        refreshTokens.entries.removeIf { it.value in ended }
        return Reply.empty(204)
    }

    private fun current(req: Req): User {
        val claims = claims(req.bearer) ?: throw AuthError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is invalid or expired")
        if (claims.str("session_id")?.let(sessions::containsKey) != true) throw AuthError(403, "session_not_found", "Session from session_id claim in JWT does not exist")
        return user(claims.str("sub")) ?: throw AuthError(403, "user_not_found", "User from sub claim in JWT does not exist")
    }

    /** A GoTrue session: a new access token and refresh token for [user]. */
    fun session(user: User, sessionId: String = uuid()): JsonObject {
        sessions[sessionId] = Session(sessionId, user.id)
        user.lastSignInAt = nowIso()
        val refresh = (1..3).joinToString("") { Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(6).also(random::nextBytes)) }
        refreshTokens[refresh] = sessionId
        val exp = Instant.now().epochSecond + EXPIRES_IN
        return obj(
            "access_token" to accessToken(user, sessionId, exp), "token_type" to "bearer", "expires_in" to EXPIRES_IN,
            "expires_at" to exp, "refresh_token" to refresh, "user" to userJson(user),
        )
    }

    /**
     * The identities list is always empty here, whereas GoTrue lists the email or phone identity
     * of such an account.
     */
    fun userJson(user: User) = obj(
        "id" to user.id, "aud" to "authenticated", "role" to "authenticated",
        "email" to (user.email ?: ""), "phone" to (user.phone ?: ""),
        "email_confirmed_at" to user.email?.let { user.createdAt }, "phone_confirmed_at" to user.phone?.let { user.createdAt },
        "confirmed_at" to user.createdAt, "last_sign_in_at" to user.lastSignInAt,
        "app_metadata" to mapOf("provider" to if (user.email != null) "email" else "phone", "providers" to listOf(if (user.email != null) "email" else "phone")),
        "user_metadata" to user.metadata, "identities" to emptyList<Any>(),
        "created_at" to user.createdAt, "updated_at" to user.lastSignInAt, "is_anonymous" to false,
    )

    // ---- tokens ----

    private fun accessToken(user: User, sessionId: String, exp: Long): String {
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray())
        val payload = b64(obj(
            "iss" to "${backend.url}/auth/v1", "sub" to user.id, "aud" to "authenticated", "exp" to exp,
            "iat" to Instant.now().epochSecond, "email" to (user.email ?: ""), "phone" to (user.phone ?: ""),
            "role" to "authenticated", "aal" to "aal1", "session_id" to sessionId, "is_anonymous" to false,
            "user_metadata" to user.metadata,
        ).toString().encodeToByteArray())
        return "$header.$payload.${b64(hmac("$header.$payload"))}"
    }

    /** The claims of a valid, unexpired token of ours, else null. */
    fun claims(token: String?): JsonObject? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (!MessageDigest.isEqual(b64(hmac("${parts[0]}.${parts[1]}")).encodeToByteArray(), parts[2].encodeToByteArray())) return null
        val claims = runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject }.getOrNull() ?: return null
        return claims.takeIf { (it.str("exp")?.toLongOrNull() ?: 0) > Instant.now().epochSecond }
    }

    /**
     * The user a bearer token stands for: null for the anonymous key (anything that is not a JWT),
     * a PostgREST 401 for a JWT that is expired or not ours.
     */
    fun userOf(bearer: String?, rest: Boolean): String? {
        if (bearer == null || bearer.count { it == '.' } != 2) return null
        // Every failed check, a bad signature included, gets PostgREST's expired-token answer
        // PGRST303 here; PostgREST itself reports an invalid signature as PGRST301.
        val claims = claims(bearer) ?: throw if (rest) PgError(401, "PGRST303", "JWT expired") else AuthError(401, "bad_jwt", "invalid JWT")
        return claims.str("sub")?.takeIf { claims.str("role") == "authenticated" }
    }

    fun hmac(text: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(SECRET.encodeToByteArray(), "HmacSHA256"))
        doFinal(text.encodeToByteArray())
    }

    /**
     * Passwords are hashed with SHA-256 under one fixed prefix shared by all users, whereas GoTrue
     * stores bcrypt hashes; the hashes here only need to compare equal inside this process.
     */
    private fun hash(password: String) = s256("stand-in-salt:$password")

    companion object {
        /** The local signing secret; the stand-in's tokens mean nothing anywhere else. */
        const val SECRET = "anonincog-backend-stand-in-local-secret"
        const val EXPIRES_IN = 3600L

        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun s256(text: String): String = b64(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))
        fun digits(phone: String) = phone.filter { it.isDigit() }
    }
}
