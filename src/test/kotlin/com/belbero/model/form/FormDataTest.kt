/*
 * Parses a form with a required file input and an unknown block type. The empty default output
 * fails validation; two files are appended and one detached, which makes it valid. The output map
 * is then encoded with BlockOutputSerializer, where each file becomes its upload key with the
 * ${filename} placeholder resolved.
 */
package com.belbero.model.form

import app.attachment.AttachTask
import app.attachment.FileCategory
import com.belbero.model.form.blocks.FilesBlock
import com.belbero.model.form.blocks.UnknownBlock
import com.belbero.model.form.output.AttachArrayBlockOutput
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.append
import com.belbero.model.form.output.detach
import com.belbero.model.form.serializers.BlockOutputSerializer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A bot form as the socket pushes it: parsed, filled with files, checked and encoded for submit. */
@RunWith(RobolectricTestRunner::class)
class FormDataTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * ignoreUnknownKeys lets blocks carry fields the models do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun filledFileInputIsValidAndSubmitsTheUploadKeys() = runBlocking {
        val form = json.decodeFromString(FormData.serializer(), """
            {"title":"Report","close_text":"Close","submit_text":"Send","blocks":[
              {"type":"file_input","name":"docs","label":"Documents","required":true},
              {"type":"carousel","name":"x"}
            ]}
        """)
        val files = form.blocks[0] as FilesBlock
        // The unrecognised "carousel" type decodes as UnknownBlock instead of failing the whole
        // form.
        assertTrue(form.blocks[1] is UnknownBlock)
        // The JSON gives no max_files, so 10 is the default.
        assertEquals(10, files.maxFiles)

        val output = form.prepareDefaultOutput()
        // A required file input with no files fails the check.
        assertFalse(form.isOutputValid(output))

        // The key keeps the ${filename} placeholder, resolved from the file's name when encoded.
        val a = AttachTask("u/\${filename}", tmp.newFile("a.pdf"), FileCategory.findByExtension("pdf"), null)
        val b = AttachTask("u/\${filename}", tmp.newFile("b.pdf"), FileCategory.findByExtension("pdf"), null)
        // append(a, b) and then detach(a) leaves only b; the map's plus operator replaces the
        // "docs" entry.
        val filled = output + ("docs" to (output["docs"] as AttachArrayBlockOutput).append(listOf(a, b)).detach(a))
        assertTrue(form.isOutputValid(filled))

        val body = json.encodeToString(MapSerializer(String.serializer(), BlockOutputSerializer), filled as Map<String, BlockOutput>)
        // Only b remains, and its placeholder becomes "b.pdf".
        assertEquals("""{"docs":["u/b.pdf"]}""", body)
    }
}
