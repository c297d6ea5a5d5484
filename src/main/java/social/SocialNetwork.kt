/*
 * Enumerates three social networks, visible only within this module.
 */
package social

internal enum class SocialNetwork {
  VKONTAKTE,
  YANDEX,
  MAIL_RU
}
