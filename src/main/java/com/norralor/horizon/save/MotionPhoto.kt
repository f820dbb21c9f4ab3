package com.norralor.horizon.save

import java.io.ByteArrayOutputStream

/**
 * A motion photo: the JPEG, its XMP saying a video follows, then the MP4 clip appended after the image data.
 */
object MotionPhoto {
    fun build(still: ByteArray, motion: ByteArray): ByteArray {
        val xmp = """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">""" +
            """<rdf:Description rdf:about="" xmlns:GCamera="http://ns.google.com/photos/1.0/camera/" """ +
            """xmlns:Container="http://ns.google.com/photos/1.0/container/" """ +
            """xmlns:Item="http://ns.google.com/photos/1.0/container/item/" """ +
            """GCamera:MotionPhoto="1" GCamera:MotionPhotoVersion="1" GCamera:MotionPhotoPresentationTimestampUs="-1">""" +
            """<Container:Directory><rdf:Seq>""" +
            """<rdf:li rdf:parseType="Resource"><Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary"/></rdf:li>""" +
            """<rdf:li rdf:parseType="Resource"><Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" """ +
            """Item:Length="${motion.size}" Item:Padding="0"/></rdf:li>""" +
            """</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>"""
        val payload = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray() + xmp.toByteArray()
        // The XMP segment goes after SOI and a leading JFIF APP0 segment, which must stay first.
        var at = 2
        if (still[2] == 0xFF.toByte() && still[3] == 0xE0.toByte()) at += 2 + ((still[4].toInt() and 0xFF) shl 8 or (still[5].toInt() and 0xFF))
        val length = payload.size + 2
        return ByteArrayOutputStream().apply {
            write(still, 0, at)
            write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()))
            write(payload)
            write(still, at, still.size - at)
            write(motion)
        }.toByteArray()
    }
}
