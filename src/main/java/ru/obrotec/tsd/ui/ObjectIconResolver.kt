/*
 * Maps a free-text object name to a catalog entry and its icon family. Catalog names and a fixed
 * alias list are pre-split into lowercase stems, with ё folded to е and stop words and generic
 * stems dropped, so all later comparisons are between stems. match first tries an exact normalized
 * name, then any alias whose stems all occur in the query. Failing both, it scores each catalog
 * candidate that contains the query's first non-adjective stem.
 */
package ru.obrotec.tsd.ui

object ObjectIconResolver {
    private data class Candidate(val name: String, val family: String, val words: List<String>)
    data class Match(val catalogName: String, val family: String)

    private val stopWords = setOf("для", "под", "над", "при", "с", "со", "в", "во", "на", "по", "из", "и", "или", "от", "до")
    private val genericWords = setOf("предмет", "объект", "имущество", "имуществ", "оборудован", "материал", "издел")
    private val adjectiveEndings = listOf(
        "ый", "ий", "ой", "ая", "яя", "ое", "ее", "ые", "ие", "ого", "его", "ому", "ему", "ых", "их", "ую", "юю"
    )
    /**
     * Endings are tried in list order and only the first match is cut, so longer endings must come
     * before shorter ones; the stem must keep at least four letters, e.g. "тележка" loses "а" and
     * becomes "тележк".
     */
    private val endings = listOf(
        "иями", "ями", "ами", "ого", "его", "ому", "ему", "ыми", "ими", "ая", "яя", "ое", "ее", "ые", "ие", "ый",
        "ий", "ой", "ей", "ых", "их", "ую", "юю", "ов", "ев", "ам", "ям", "ом", "ем", "ах", "ях", "а", "я", "ы", "и"
    )

    private val catalog = objectIconCatalogEntries.map { (name, family) -> Candidate(name, family, words(name)) }
    private val exactNames = catalog.associateBy { it.name.lowercase().replace('ё', 'е').trim() }
    private val aliases = listOf(
        "акустическая система" to "speaker",
        "микшерный пульт" to "equalizer",
        "сценический светильник" to "light",
        "библиотечный сканер" to "ms_document_scanner",
        "стойка библиотекаря" to "desk",
        "читательский стол" to "desk",
        "тележка для книг" to "local_library",
        "каталожный шкаф" to "custom_tool_cabinet",
        "шкаф для документов" to "custom_tool_cabinet"
    ).map { (name, family) -> Candidate(name, family, words(name)) }

    /**
     * Digit runs survive as tokens; stemming happens before the genericWords filter, which is why
     * that set holds stems such as "оборудован".
     */
    private fun words(value: String): List<String> = Regex("[\\p{L}]+|[0-9]+")
        .findAll(value.lowercase().replace('ё', 'е'))
        .map { it.value }
        .filterNot { it in stopWords || it.all { char -> !char.isLetter() } }
        .map { word -> endings.firstOrNull { ending -> word.length - ending.length >= 4 && word.endsWith(ending) }?.let { word.dropLast(it.length) } ?: word }
        .filterNot { it in genericWords }
        .distinct()
        .toList()

    /**
     * Keeps words whose adjective ending leaves at least three letters, then stems them through
     * words so they equal query stems, e.g. "акустическая" becomes "акустическ".
     */
    private fun adjectiveWords(value: String): Set<String> = Regex("[\\p{L}]+")
        .findAll(value.lowercase().replace('ё', 'е'))
        .map { it.value }
        .filter { word -> adjectiveEndings.any { ending -> word.length - ending.length >= 3 && word.endsWith(ending) } }
        .flatMap { words(it).asSequence() }
        .toSet()

    fun match(name: String): Match? {
        exactNames[name.lowercase().replace('ё', 'е').trim()]?.let { return Match(it.name, it.family) }
        val query = words(name)
        if (query.isEmpty()) return null
        // An alias needs all its stems in the query, in any order and with extra words allowed;
        // the first such alias in list order wins.
        aliases.firstOrNull { alias -> alias.words.all { it in query } }?.let { return Match(it.name, it.family) }

        // The first non-adjective word must be present in every candidate.
        val adjectives = adjectiveWords(name)
        // When every query word looks adjectival there is no anchor and nothing matches.
        val anchor = query.firstOrNull { it !in adjectives } ?: return null
        val ranked = catalog.mapNotNull { candidate ->
            if (anchor !in candidate.words) return@mapNotNull null
            val matched = candidate.words.count { it in query }
            if (matched == 0) return@mapNotNull null
            val missing = candidate.words.size - matched
            val fullPhrase = missing == 0
            // Full phrase match dominates; otherwise favour more matched and fewer missing words.
            val score = (if (fullPhrase) 1_000 else 0) + matched * 100 - missing * 40 + 10 - minOf(query.size - matched, 8)
            candidate to score
        }.sortedWith(compareByDescending<Pair<Candidate, Int>> { it.second }.thenBy { it.first.name.length })

        val best = ranked.firstOrNull() ?: return null
        // A tie between different families is ambiguous.
        return if (ranked.any { it.second == best.second && it.first.family != best.first.family }) null
        else Match(best.first.name, best.first.family)
    }
}
