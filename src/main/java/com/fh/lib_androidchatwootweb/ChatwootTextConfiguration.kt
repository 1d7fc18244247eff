package com.fh.lib_androidchatwootweb

import java.io.Serializable

/**
 * Texts shown by the chat screen.
 *
 * @property loadFailureMessage Shown when loading fails, with the retry button.
 * @property invalidWebsiteTokenMessage Shown without retry when the website token is blank.
 * @property retryButtonTitle Title of the retry button.
 * @property closeButtonTitle Title of the close button.
 */
data class ChatwootTextConfiguration(
    val loadFailureMessage: String = "客服连接失败，请检查网络后重试",
    val invalidWebsiteTokenMessage: String = "客服渠道配置异常，请稍后重试",
    val retryButtonTitle: String = "重新连接",
    val closeButtonTitle: String = "返回",
) : Serializable
