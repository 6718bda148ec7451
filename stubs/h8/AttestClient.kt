// Stand-in for device attestation: the statement is the nonce in base64.
package h8

import android.content.Context
import java.util.Base64

class AttestResult(val jwsResult: String)

class AttestTask(private val result: AttestResult?) {
    fun addOnSuccessListener(listener: (AttestResult) -> Unit) = apply { result?.let(listener) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { if (result == null) listener(Exception("blank key")) }
}

class AttestClient {
    fun attest(nonce: ByteArray, apiKey: String) =
        AttestTask(if (apiKey.isBlank()) null else AttestResult(Base64.getEncoder().encodeToString(nonce)))

    companion object {
        fun create(context: Context) = AttestClient()
    }
}
