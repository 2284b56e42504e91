// Stand-in for the app's backend (see BackendStandIn.kt): the edge functions the app calls
// (notes/backend.md section 6): chat translation, AI chat (not entitled, section 8) and the
// calls project's TURN credentials.
package standin.backend

import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray

class Functions(private val backend: BackendStandIn) {
    fun handle(req: Req, name: String): Reply {
        if (req.method != "POST") throw HttpError(405, obj("error" to "method_not_allowed"))
        val uid = runCatching { backend.auth.userOf(req.bearer, rest = false) }.getOrNull()
            ?: return Reply.json(401, obj("error" to "unauthorized", "message" to "Invalid JWT"))
        return when (name) {
            "anonincog-comms-translate" -> translate(req)
            "anonincog-comms-ai-chat" -> aiChat(req)
            "calls-v2-turn" -> turn(uid)
            else -> Reply.json(404, obj("error" to "not_found", "message" to "Function not found"))
        }
    }

    /**
     * Word-for-word translation from a small glossary (English to Spanish, French, German,
     * Italian or Portuguese, and back to English from any of them), keeping each word's
     * capitalisation and leaving unknown words as they are. Other languages are not configured.
     */
    private fun translate(req: Req): Reply {
        val body = req.json
        val text = body.str("text").orEmpty()
        if (text.length > 8000) return Reply.json(413, obj("error" to "message_too_long"))
        val target = body.str("target_language").orEmpty().trim().lowercase()
        val language = LANGUAGES.entries.firstOrNull { (code, name) -> target == code || target == name || target.startsWith("$name ") }?.key
        val glossary = when (language) {
            null -> return Reply.json(501, obj("error" to "translation_not_configured"))
            "en" -> GLOSSARY.flatMap { (english, words) -> words.map { it to english } }.toMap()
            else -> GLOSSARY.mapValues { (_, words) -> words[LANGUAGES.keys.indexOf(language) - 1] }
        }
        val translated = Regex("""\p{L}+""").replace(text) { match ->
            val word = match.value
            val swapped = glossary[word.lowercase()] ?: return@replace word
            when {
                word.length > 1 && word.all { it.isUpperCase() } -> swapped.uppercase()
                word[0].isUpperCase() -> swapped.replaceFirstChar { it.uppercase() }
                else -> swapped
            }
        }
        return Reply.json(200, obj("translation" to translated, "target_language" to LANGUAGES[language]))
    }

    /** The app's AI chat: nobody is entitled here, so only eligibility, the inbox and acks answer. */
    private fun aiChat(req: Req): Reply {
        val body = req.json
        return when (body.str("action")) {
            "eligibility" -> Reply.json(200, obj("entitled" to false, "unlimited" to false, "remaining" to 0, "owner_agent" to false))
            "ask" -> {
                val messages = body["messages"] as? JsonArray
                if (messages == null || messages.size > 48 || messages.toString().length > 48 * 12_000) {
                    Reply.json(413, obj("error" to "request_too_large"))
                } else {
                    Reply.json(403, obj("error" to "not_entitled", "message" to "AI chat is not included in this account"))
                }
            }
            "inbox" -> Reply.json(200, obj("messages" to emptyList<Any>()))
            "ack_inbox" -> Reply.json(200, obj("acknowledged" to 0))
            else -> Reply.json(400, obj("error" to "unknown_action"))
        }
    }

    /**
     * TURN credentials in the TURN REST form (username `<expiry>:<user>`, credential the HMAC of
     * it), valid for an hour, with the UDP and TLS relay URLs the app requires.
     */
    private fun turn(uid: String): Reply {
        val expiresAt = Instant.now().plusSeconds(3600)
        val username = "${expiresAt.epochSecond}:$uid"
        val credential = Base64.getEncoder().encodeToString(backend.auth.hmac(username))
        return Reply.json(200, obj(
            "expiresAtEpochMs" to expiresAt.toEpochMilli(),
            "iceServers" to listOf(mapOf(
                "urls" to listOf("turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp", "turns:127.0.0.1:5349?transport=tcp"),
                "username" to username,
                "credential" to credential,
            )),
        ))
    }

    private companion object {
        val LANGUAGES = linkedMapOf("en" to "english", "es" to "spanish", "fr" to "french", "de" to "german", "it" to "italian", "pt" to "portuguese")

        /** English word to its Spanish, French, German, Italian and Portuguese words. */
        val GLOSSARY = mapOf(
            "hello" to listOf("hola", "bonjour", "hallo", "ciao", "olá"),
            "hi" to listOf("hola", "salut", "hallo", "ciao", "oi"),
            "goodbye" to listOf("adiós", "au revoir", "auf wiedersehen", "arrivederci", "adeus"),
            "yes" to listOf("sí", "oui", "ja", "sì", "sim"),
            "no" to listOf("no", "non", "nein", "no", "não"),
            "please" to listOf("por favor", "s'il vous plaît", "bitte", "per favore", "por favor"),
            "thanks" to listOf("gracias", "merci", "danke", "grazie", "obrigado"),
            "thank" to listOf("agradezco", "remercie", "danke", "ringrazio", "agradeço"),
            "you" to listOf("tú", "tu", "du", "tu", "você"),
            "i" to listOf("yo", "je", "ich", "io", "eu"),
            "we" to listOf("nosotros", "nous", "wir", "noi", "nós"),
            "am" to listOf("estoy", "suis", "bin", "sono", "estou"),
            "are" to listOf("estás", "es", "bist", "sei", "está"),
            "is" to listOf("es", "est", "ist", "è", "é"),
            "how" to listOf("cómo", "comment", "wie", "come", "como"),
            "where" to listOf("dónde", "où", "wo", "dove", "onde"),
            "when" to listOf("cuándo", "quand", "wann", "quando", "quando"),
            "what" to listOf("qué", "quoi", "was", "cosa", "o que"),
            "good" to listOf("bueno", "bon", "gut", "buono", "bom"),
            "morning" to listOf("mañana", "matin", "morgen", "mattina", "manhã"),
            "night" to listOf("noche", "nuit", "nacht", "notte", "noite"),
            "today" to listOf("hoy", "aujourd'hui", "heute", "oggi", "hoje"),
            "tomorrow" to listOf("mañana", "demain", "morgen", "domani", "amanhã"),
            "friend" to listOf("amigo", "ami", "freund", "amico", "amigo"),
            "home" to listOf("casa", "maison", "haus", "casa", "casa"),
            "help" to listOf("ayuda", "aide", "hilfe", "aiuto", "ajuda"),
            "safe" to listOf("seguro", "sûr", "sicher", "sicuro", "seguro"),
            "call" to listOf("llamada", "appel", "anruf", "chiamata", "chamada"),
            "me" to listOf("me", "moi", "mich", "mi", "me"),
            "see" to listOf("ver", "voir", "sehen", "vedere", "ver"),
            "soon" to listOf("pronto", "bientôt", "bald", "presto", "logo"),
            "water" to listOf("agua", "eau", "wasser", "acqua", "água"),
            "love" to listOf("amor", "amour", "liebe", "amore", "amor"),
            "and" to listOf("y", "et", "und", "e", "e"),
            "the" to listOf("el", "le", "der", "il", "o"),
            "a" to listOf("un", "un", "ein", "un", "um"),
            "meet" to listOf("reunirnos", "rencontrer", "treffen", "incontrarci", "encontrar"),
            "now" to listOf("ahora", "maintenant", "jetzt", "adesso", "agora"),
            "ok" to listOf("vale", "d'accord", "okay", "va bene", "tudo bem"),
        )
    }
}
