package important.screen

import app.important.repository.ImportantDataSource
import app.navigation.BaseViewModel
import app.messenger.component.MessageActions

class MessageViewModel(
    messageComponent: MessageActions
) : BaseViewModel(), MessageActions by messageComponent {
    /**
     * The presenter is destroyed together with the view model.
     */
    override fun onDestroy() {
        presenter.destroy()
    }

    /**
     * Created once per view model from daoJob.
     */
    val presenter = ImportantDataSource(daoJob)
}
