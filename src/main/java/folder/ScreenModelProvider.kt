package folder

import app.navigation.BaseScreen
import app.navigation.BaseViewModel

class ScreenModelProvider(
    private val provider: xk.a_2?,
    private val scope: vk.a_2?,
    private val parameters: () -> uk.a_2,
    private val owner: BaseScreen
) : () -> BaseViewModel {
    /**
     * Resolves through the given provider when present, otherwise through the owner's default
     * scope.
     */
    override fun invoke(): BaseViewModel {
        val model = (provider?.e<BaseViewModel>(FolderViewModel::class, scope, parameters) ?: owner.getDefaultScope().j().d().e<BaseViewModel>(FolderViewModel::class, scope, parameters))
        // Registers ScreenDestroyer on the owner, so the model's life is tied to the screen.
        owner.m(ScreenDestroyer(model))
        return model
    }
}
