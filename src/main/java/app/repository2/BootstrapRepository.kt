/*
 * Loads the app's startup data from the HTTP API and copies it into local stores, and turns links
 * into in-app actions. fetchBootstrap starts the custom-emoji request and the bootstrap request
 * together and waits for both. A successful bootstrap replaces the profile, company, plan, S3 and
 * properties stores, saves the user and reports it to tracking. If the saved user has no time
 * zone, the device's default zone is sent to the server in the background. Links on the base_url
 * host get a platform=android query parameter unless a registered deeplink parser handles them.
 */
package app.repository2

import actions2.DeeplinkAction
import actions2.ActionMarker
import android.content.Context
import android.net.Uri
import com.belbero.model.DataEnvelope
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.emoji.CustomEmoji
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.LinkPreviewRequest
import com.belbero.model.user.User
import com.belbero.model.user.request.UserRequestBody
import contactinfo.LinkUri
import core.R
import datapoint.Result
import datapoint.applyRetryDelay
import datapoint.fetchSuspend
import datapoint.fetchSuspendWith
import app.emoji.CustomEmojiStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.phone.toHttpsUri
import app.navigation.DeeplinkRegistry
import org.joda.time.DateTimeZone
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.user.defaults.ProfileRepository
import request.dsl.addHeaders
import app.company.CompanyStore
import app.properties.PropertiesDataStore
import app.store.PlanStore
import app.store.ProfileStore
import app.store.S3Store
import timber.log.Timber
import app.tracking.TrackingHub
import app.tracking.toTrackingUser
import app.di5.UserRepository

class BootstrapRepository : KoinComponent {

	private val apiClient by inject<HttpClient>()
	private val userService by inject<UserRepository>()
	private val userApi by inject<ProfileRepository>()
	private val profileStore by inject<ProfileStore>()
	private val companyStore by inject<CompanyStore>()
	private val planStore by inject<PlanStore>()
	private val s3Store by inject<S3Store>()
	private val propertiesStore by inject<PropertiesDataStore>()
	private val emojiService by inject<CustomEmojiStore>()
	private val context by inject<Context>()
	private val deepLinkResolver by inject<DeeplinkRegistry>()

	private suspend fun loadBootstrap(mustSucceed: Boolean) =
		fetchSuspendWith({
			val response = apiClient.get {
				url("bootstrap")
				// Asks for the same sections that the success handler below writes into the
				// stores.
				addHeaders("include[]", "user", "profile", "s3", "custom_properties", "company", "plan")
			}
			// A non-success status is thrown as a ResponseException, so an error body is never
			// parsed as a Bootstrap.
			if (!response.status.isSuccess()) {
				throw ResponseException(response, response.request.url.toString())
			}
			response.body<Bootstrap>()
		}) {
			if (mustSucceed) {
				applyRetryDelay()
			}

			setOnSuccess {
				val bootstrap = it.data
				profileStore.replaceData(bootstrap.profile)
				companyStore.replaceData(bootstrap.company)
				planStore.replaceData(bootstrap.plan)
				s3Store.replaceData(bootstrap.s3)
				userService.saveUser(bootstrap.user)
				// This runs after saveUser, so once the background update succeeds, its user
				// replaces the one saved here.
				setTimeZoneIfEmpty(bootstrap.user)
				propertiesStore.update(bootstrap.customProperties)
				TrackingHub.track(toTrackingUser(bootstrap.user))
			}

			setOnError {
				Timber.e(it.error, it.message ?: "Could not load bootstrap")
			}
		}

	private fun setTimeZoneIfEmpty(user: User) {
		if (user.timeZone != null) return

		// GlobalScope means the update is not a child of fetchBootstrap's scope, and
		// fetchBootstrap neither waits for it nor cancels it.
		GlobalScope.launch(Dispatchers.IO) {
			val zone = DateTimeZone.getDefault()
			val request = UserRequestBody(timeZone = zone.id)

			val updated = userApi.updateProfile(request)
			// A failed update leaves the stored user without a zone, so the next bootstrap tries
			// again.
			if (updated is Result.Success) {
				userService.saveUser(updated.data)
			}
		}
	}

	/**
	 * The fetch runs in the emoji store's scope and returns its Job, which is not a child of the
	 * caller's coroutine; fetchBootstrap can only wait for it with join.
	 */
	fun loadCustomEmojis(mustSucceed: Boolean) =
		emojiService.scope.launch {
			fetchSuspendWith({
				val response = apiClient.get {
					url("custom_emojis")
				}
				if (!response.status.isSuccess()) {
					throw ResponseException(response, response.request.url.toString())
				}
				response.body<DataEnvelope<Set<CustomEmoji>>>()
			}) {
				if (mustSucceed) {
					applyRetryDelay()
				}

				setOnSuccess {
					// The first data unwraps the Result and the second unwraps the envelope's set.
					emojiService.replaceData(it.data.data)
				}
			}
		}

	fun appendPlatform(link: String): Uri {
		val baseUrlHost = Uri.parse(context.getString(R.string.base_url)).host
		return link.toHttpsUri().let { uri ->
			if (uri.host == baseUrlHost) {
				uri.buildUpon()
					.appendQueryParameter("platform", "android")
					.build()
			} else {
				uri
			}
		}
	}

	/**
	 * The result is the bootstrap Result, returned only after the emoji job has also finished.
	 */
	suspend fun fetchBootstrap(mustSucceed: Boolean = false) = coroutineScope {
		val source = loadCustomEmojis(mustSucceed)
		val bootstrap = async {
			loadBootstrap(mustSucceed)
		}

		source.join()
		bootstrap.await()
	}

	fun resolveDeepLink(link: String): ActionMarker {
		val baseUri = Uri.parse(context.getString(R.string.base_url))
		val uri = link.toHttpsUri()

		// Hosts must match exactly, so a subdomain of the base host counts as external.
		return if (baseUri.host == uri.host) {
			val deeplinkCustomParser = deepLinkResolver
				.findParser(uri)
				?.parseDeeplink(uri)

			if (deeplinkCustomParser != null) {
				DeeplinkAction(deeplinkCustomParser)
			} else {
				// This path is taken when no parser matches or the matching parser returns null.
				DeeplinkAction(LinkUri(uri.buildUpon().appendQueryParameter("platform", "android").build()))
			}

		} else {
			DeeplinkAction(LinkUri(uri))
		}
	}

	/**
	 * Unlike the bootstrap fetch, this one has no retry option and stores nothing; the preview is
	 * only returned to the caller.
	 */
	suspend fun fetchLinkPreview(link: String) =
		fetchSuspend {
			val response = apiClient.post {
				url("link_preview")
				setBody(LinkPreviewRequest(link))
			}
			if (!response.status.isSuccess()) {
				throw ResponseException(response, response.request.url.toString())
			}
			response.body<LinkPreview>()
		}
}
