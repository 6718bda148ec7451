/*
 * Body for attest/verify: the nonce and the attestation result string.
 */
package kr.jungrammer.common.safety

class AttestVerifyRequest(val nonce: String, val jwsResult: String)
