/*
 * Sends one form-encoded POST and returns the reply as a string entity. restTemplateHttpCall reads
 * the target address and body from the caller's map and builds UTF-8 form headers. It also creates
 * a fresh RestTemplate backed by Apache HttpClient for each call, and turns any exception into a
 * null result after logging it.
 */
import java.nio.charset.Charset
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory
import org.springframework.web.client.RestTemplate

class RestTemplateHttpUtil {

    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    private fun getHeaders(): HttpHeaders {
        val headers = HttpHeaders()
        headers.contentType = MediaType("application", "x-www-form-urlencoded", Charset.forName("UTF-8"))

        return headers
    }

    private fun getRestTemplate(): RestTemplate {

        val httpRequestFactory = HttpComponentsClientHttpRequestFactory()
        // Each limit is 60000 ms, or 60 seconds: for connecting, for waiting on data, and for
        // obtaining a pooled connection.
        httpRequestFactory.setConnectTimeout(60000)
        httpRequestFactory.setReadTimeout(60000)
        httpRequestFactory.setConnectionRequestTimeout(60000)
        val restTemplate = RestTemplate(httpRequestFactory)

        return restTemplate
    }

    fun restTemplateHttpCall(param: LinkedHashMap<String, String>): ResponseEntity<String>? {
        // These keys must match those written by setRequestParam; a missing key gives null here.
        val requestUrl: String? = param["url"]
        val requestParam: String? = param["requestValue"]

        val headers = this.getHeaders()
        val restTemplate = this.getRestTemplate()
        val httpEntity = HttpEntity<String>(requestParam, headers)
        var response: ResponseEntity<String>? = null

        try {
            this.logger.debug("RestTemplate Http Call Start")
            // With RestTemplate's default error handler, a 4xx or 5xx reply throws, so callers get
            // null for those replies as well as for network failures.
            response = restTemplate.postForEntity(requestUrl, httpEntity, String::class.java)
            this.logger.debug("RestTemplate Http call End")
        } catch (e: Exception) {
            this.logger.error("RestTemplate Http Call Failed")
            e.printStackTrace()
        }

        return response
    }

}
