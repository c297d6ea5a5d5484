package app.chats.direct

import androidx.compose.runtime.mutableStateOf
import com.belbero.model.images.avatar.AvatarColor
import com.belbero.model.images.preset.AvatarImage
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/**
 * First sample direct chat.
 */
private val wojakChat = DirectChat(
    chatId = 1L,
    userId = 1L,
    name = "Wojak",
    avatar = AvatarImage(
        "https://upload.wikimedia.org/wikipedia/en/c/cc/Wojak_cropped.jpg",
        "WJ",
        AvatarColor.GRAY,
    ),
    status = "\uD83D\uDE14",
    label = null,
    lastMessage = "also known as Feels Guy, is an Internet meme that is, in its original form, a simple, black-outlined cartoon drawing of a bald man with a wistful expression",
    lastMessageTime = "4:21",
    unreadCount = 19,
    online = mutableStateOf(false),
)

/**
 * Second sample direct chat.
 */
private val pepeChat = DirectChat(
    chatId = 2L,
    userId = 2L,
    name = "Pepe the Frog",
    avatar = AvatarImage(
        "https://en.wikipedia.org/wiki/File:Feels_good_man.jpg",
        "PF",
        AvatarColor.JUNGLE,
    ),
    status = "\uD83D\uDC38",
    label = "Meme",
    lastMessage = "is a comic character and Internet meme created by cartoonist Matt Furie. Designed as green anthropomorphic frog with a humanoid body usually wearing a blue tee-shirt, Pepe originated in Furie's 2005 webcomic Boy's Club",
    lastMessageTime = "12:22",
    unreadCount = 6,
    online = mutableStateOf(true),
)

/**
 * Returns a sample list of [ListEntry] objects.
 */
fun sampleEntries(): ImmutableList<ListEntry> = persistentListOf(
    EmployeesEntry(sampleEmployees(), true),
    wojakChat,
    pepeChat,
)

/**
 * Returns a sample list of employees.
 */
fun sampleEmployees(): ImmutableList<Employee> = persistentListOf(
    Employee(
        id = 1L,
        name = "Oliver",
        image = AvatarImage("", "OM", AvatarColor.GRAY),
        online = mutableStateOf(true),
    ),
    Employee(
        id = 2L,
        name = "Henry",
        image = AvatarImage("", "HS", AvatarColor.SALMON),
        online = mutableStateOf(false),
    ),
)
