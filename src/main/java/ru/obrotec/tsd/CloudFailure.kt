/*
 * Turns an exception from a cloud request into a Russian title and message for the user. It scans
 * the exception and its chain of causes, and the first case that matches in a fixed order wins.
 */
package ru.obrotec.tsd

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

data class CloudFailure(val title: String, val message: String) {
    companion object {
        fun from(error: Exception): CloudFailure {
            // The chain starts with the error itself and is capped at 16 entries, so the scan ends
            // even on a very long or looping chain.
            val causes = generateSequence<Throwable>(error) { it.cause }.take(16).toList()
            return when {
                // This case comes first because SSLException is itself an IOException and would
                // otherwise get the generic message for an interrupted connection.
                causes.any { it is SSLException || it is SSLPeerUnverifiedException } ->
                    CloudFailure(
                        title = "Не удалось проверить сертификат сервера",
                        message = "Защищённое соединение не установлено. Проверьте дату и время устройства. " +
                            "Если они верны, сообщите об ошибке администратору и проверьте наличие новой версии приложения.",
                    )
                // Only the top-level error is tested here, so an SSL failure anywhere in its chain
                // still wins.
                error is UserProblem -> CloudFailure("Запрос к облаку не выполнен", error.text)
                causes.any { it is UnknownHostException } -> CloudFailure(
                    "Не удалось найти сервер",
                    "Не удалось определить адрес облачного сервера. Проверьте сеть или попробуйте другое подключение к интернету.",
                )
                causes.any { it is SocketTimeoutException } -> CloudFailure(
                    "Сервер не ответил вовремя",
                    "Истекло время ожидания ответа. Повторите запрос позже или проверьте другое подключение к интернету.",
                )
                causes.any { it is ConnectException } -> CloudFailure(
                    "Нет соединения с сервером",
                    "Не удалось подключиться к облачному серверу. Проверьте сеть и повторите запрос позже.",
                )
                // All three cases above are IOException subclasses, so they must stay ahead of
                // this catch-all.
                causes.any { it is IOException } -> CloudFailure(
                    "Соединение с сервером прервано",
                    "Обмен с сервером не завершён. Проверьте подключение и повторите запрос вручную.",
                )
                else -> CloudFailure(
                    "Не удалось выполнить проверку",
                    "Ошибка подготовки или обработки данных. Повторите действие; если ошибка сохранится, сообщите администратору.",
                )
            }
        }
    }
}
