/*
 * Parses TV XML responses with DTDs and external entities refused. It reads the text of the first
 * element, in document order, whose name after any prefix matches.
 */
package zalvadex.tvremote

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document
import org.xml.sax.SAXException

import kotlin.text.Regex
import kotlin.text.RegexOption

object TvXml {
    fun parse(text: String): Document {
        // Input over 2 MiB, or with any DOCTYPE or ENTITY declaration, fails with
        // IllegalArgumentException before parsing.
        require(text.length <= 2 * 1024 * 1024 && !Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(text)) { "不接受带外部实体或 DTD 的电视响应" }
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = false
        // Unsupported features are skipped by runCatching rather than failing the parse.
        listOf(
            "http://apache.org/xml/features/disallow-doctype-decl" to true,
            "http://xml.org/sax/features/external-general-entities" to false,
            "http://xml.org/sax/features/external-parameter-entities" to false
        ).forEach { (name, value) -> runCatching { factory.setFeature(name, value) } }
        factory.isExpandEntityReferences = false
        return factory.newDocumentBuilder().apply { setEntityResolver { _, _ -> throw SAXException("拒绝外部实体") } }
            .parse(text.byteInputStream())
    }

    fun value(text: String, name: String): String {
        val nodes = parse(text).getElementsByTagName("*")
        repeat(nodes.length) { index ->
            val node = nodes.item(index)
            // Namespaces are off, so "u:Volume" matches the name "Volume".
            if (node.nodeName.substringAfter(':') == name) return node.textContent
        }
        return ""
    }

    /**
     * & is replaced first so the entities added after it are not escaped again.
     */
    fun escape(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
