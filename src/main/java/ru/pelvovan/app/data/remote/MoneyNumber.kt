/*
 * Reads a money amount that the JSON may send as either a number or a numeric string, and always
 * writes it back as a number.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Денежная сумма: в JSON число или строка с числом ("1250.00"); пишется числом.
 */
object MoneyNumber : KSerializer<Double> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MoneyNumber", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double =
        if (decoder is JsonDecoder) decoder.decodeJsonElement().jsonPrimitive.content.toDouble()
        else decoder.decodeDouble()

    /**
     * A value read from "1250.00" is written back as the number 1250.0.
     */
    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
}
