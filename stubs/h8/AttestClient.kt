// Stand-in for the device-attestation client: the statement is the nonce in base64; a blank key fails.
package h8

import android.content.Context
import java.util.Base64

class AttestResponse(val jwsResult: String)

class AttestTask(private val result: AttestResponse?) {
    fun addOnSuccessListener(listener: (AttestResponse) -> Unit) = apply { result?.let(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply {
        if (result == null) listener(IllegalArgumentException("blank api key"))
    }
}

class AttestClient {
    fun attest(nonce: ByteArray, apiKey: String) =
        AttestTask(if (apiKey.isBlank()) null else AttestResponse(Base64.getEncoder().encodeToString(nonce)))

    companion object {
        fun create(context: Context) = AttestClient()
    }
}
