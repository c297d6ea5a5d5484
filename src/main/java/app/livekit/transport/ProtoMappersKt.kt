/*
 * Converts LiveKit protobuf messages in both directions and adapts ICE server entries for WebRTC.
 * toEncryptedPayload copies one sub-message of a DataPacket into a new EncryptedPacketPayload, and
 * fillPayload hands a payload's sub-message back to a DataPacket builder, so the same eight kinds
 * (user, chat, rpc request, ack and response, stream header, chunk and trailer) can go through
 * both. toIceServer builds a PeerConnection.IceServer from urlsList, substitutes an empty string
 * for a null username or credential, and sets empty TLS ALPN and elliptic-curve lists.
 */
package app.livekit.transport

import livekit.LivekitModels.DataPacket
import livekit.LivekitModels.EncryptedPacketPayload
import livekit.LivekitRtc.ICEServer
import livekit.org.webrtc.PeerConnection
import logfilter.LogPriority
import logfilter.LogSettings
import logsink.Logger

/**
 * Maps a [DataPacket] to an [EncryptedPacketPayload] carrying the same
 * sub-message (user, chat, rpc or stream payloads); returns null for the
 * cases that have no such payload.
 */
internal fun DataPacket.toEncryptedPayload(): EncryptedPacketPayload? = when (valueCase) {
    // The when is an expression over an enum with no else branch, so adding a ValueCase constant
    // to the protobuf stops compilation until it is listed here; each branch builds a fresh
    // payload holding only one sub-message.
    DataPacket.ValueCase.USER ->
        EncryptedPacketPayload.newBuilder().J(user).build()

    DataPacket.ValueCase.RPC_REQUEST ->
        EncryptedPacketPayload.newBuilder().E(rpcRequest).build()

    DataPacket.ValueCase.RPC_ACK ->
        EncryptedPacketPayload.newBuilder().D(rpcAck).build()

    DataPacket.ValueCase.RPC_RESPONSE ->
        EncryptedPacketPayload.newBuilder().F(rpcResponse).build()

    DataPacket.ValueCase.STREAM_HEADER ->
        EncryptedPacketPayload.newBuilder().H(streamHeader).build()

    DataPacket.ValueCase.STREAM_CHUNK ->
        EncryptedPacketPayload.newBuilder().G(streamChunk).build()

    DataPacket.ValueCase.STREAM_TRAILER ->
        EncryptedPacketPayload.newBuilder().I(streamTrailer).build()

    DataPacket.ValueCase.CHAT_MESSAGE ->
        EncryptedPacketPayload.newBuilder().C(chatMessage).build()

    // These six kinds yield null, so callers must handle a packet that gives no payload, including
    // one whose value is already an ENCRYPTED_PACKET or has nothing set.
    DataPacket.ValueCase.SPEAKER,
    DataPacket.ValueCase.SIP_DTMF,
    DataPacket.ValueCase.METRICS,
    DataPacket.ValueCase.TRANSCRIPTION,
    DataPacket.ValueCase.ENCRYPTED_PACKET,
    DataPacket.ValueCase.VALUE_NOT_SET -> null
}

/** Populates a DataPacket builder from a decrypted encrypted packet payload. */
internal fun DataPacket.Builder.fillPayload(payload: EncryptedPacketPayload) {
    // Each data case passes the matching sub-message to one single-letter builder method, and the
    // builder is changed in place with nothing returned.
    when (payload.getValueCase()) {
        EncryptedPacketPayload.ValueCase.USER -> Q(payload.user)
        EncryptedPacketPayload.ValueCase.CHAT_MESSAGE -> D(payload.chatMessage)
        EncryptedPacketPayload.ValueCase.RPC_REQUEST -> I(payload.rpcRequest)
        EncryptedPacketPayload.ValueCase.RPC_ACK -> H(payload.rpcAck)
        EncryptedPacketPayload.ValueCase.RPC_RESPONSE -> J(payload.rpcResponse)
        EncryptedPacketPayload.ValueCase.STREAM_HEADER -> N(payload.streamHeader)
        EncryptedPacketPayload.ValueCase.STREAM_CHUNK -> M(payload.streamChunk)
        EncryptedPacketPayload.ValueCase.STREAM_TRAILER -> O(payload.streamTrailer)
        EncryptedPacketPayload.ValueCase.VALUE_NOT_SET -> {
            // The warning goes out only when WARN compares at or above LogSettings.minLevel() and
            // at least one logger output exists; otherwise an unset payload is silently ignored
            // and the builder is left unchanged.
            if (LogPriority.WARN.compareTo(LogSettings.minLevel()) >= 0 && Logger.outputCount() > 0) {
                Logger.warn(null, "Attempting to set from non-valid payload")
            }
        }
    }
}

/** Converts this ICE server description into a WebRTC [PeerConnection.IceServer]. */
fun ICEServer.toIceServer(): PeerConnection.IceServer =
    PeerConnection.IceServer.builder(urlsList)
        .setUsername(username ?: "")
        .setPassword(credential ?: "")
        .setTlsAlpnProtocols(emptyList())
        .setTlsEllipticCurves(emptyList())
        .createIceServer()
