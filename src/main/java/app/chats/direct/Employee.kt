package app.chats.direct

import androidx.compose.runtime.State
import com.belbero.model.images.preset.AvatarImage

/**
 * Represents an employee.
 *
 * @property id the unique identifier of the employee
 * @property name the name of the employee
 * @property image the avatar image of the employee
 * @property online the availability flag of the employee
 */
data class Employee(
    val id: Long,
    val name: String,
    val image: AvatarImage,
    val online: State<Boolean>,
)
