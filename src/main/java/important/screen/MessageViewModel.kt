/*
 * Wraps an ImportantDataSource built on the view model's job, forwards MessageActions to the
 * injected component, and destroys the data source in mainJob.
 */
package important.screen

import app.important.repository.ImportantDataSource
import app.navigation.BaseViewModel
import app.messenger.component.MessageActions

internal class MessageViewModel(
    messageComponent: MessageActions
) : BaseViewModel(), MessageActions by messageComponent {
    override fun mainJob() {
        presenter.destroy()
    }

    /**
     * Created once per view model from its job.
     */
    val presenter = ImportantDataSource(job)
}
