/*
 * Builds, as one string, an HTML host page that loads the Chatwoot web SDK from the configured
 * server and reports its lifecycle to Android through a JavaScript object named ChatwootAndroid.
 * Kotlin values (locale, user identity, identifier hash, custom attributes, website token, base
 * URL and load identifier) reach the inline script only through the private JSON literal helpers,
 * which escape strings and serialize ChatwootParameterValue trees recursively. In the page, the
 * SDK script's onload runs the SDK. The chatwoot:ready handler then sets the user, schedules
 * custom attributes, hides the bubble, opens the widget, installs image-click interception and
 * reports "ready". An exception in that handler, or a failed script load, reports "error" instead.
 * Every state event (ready, opened, closed, error) carries the caller's loadIdentifier.
 */
package com.fh.lib_androidchatwootweb

/**
 * Holds no state, so each html() call builds a fresh page from its arguments alone.
 */
object ChatwootHtmlBuilder {
    const val DEFAULT_BASE_URL = "https://support.example"

    /**
     * 生成嵌入 Chatwoot Web SDK 的宿主页面。
     *
     * 页面事件通过 JS 桥回传给原生层。
     */
    fun html(configuration: ChatwootConfiguration, loadIdentifier: String, identifierHash: String? = null): String {
        // The same normalized value builds the script src (base plus "/packs/js/sdk.js") and is
        // also passed as baseUrl to chatwootSDK.run, so both always agree.
        val baseUrl = ChatwootValidators.normalizedBaseUrl(configuration.baseUrl)
        val userContext = configuration.userContext
        // A null context or identifier becomes an empty string, which the page treats as falsy, so
        // setUser is skipped entirely; when a user is set, an empty name falls back to the
        // identifier, and identifier_hash is added only if identifierHash is non-empty.
        val userIdentifier = ChatwootUserContext.normalizedIdentifierOrNull(userContext?.identifier).orEmpty()
        // Already quoted and escaped, so it is spliced as-is into window.chatwootSettings, which
        // the page assigns before it inserts the SDK script tag.
        val localeJson = jsonStringLiteral(configuration.effectiveLocale())

        // In this raw string, ${'$'} emits a literal dollar so the page can reach
        // window.$chatwoot, and trimIndent strips the shared indentation. In the page, a click on
        // an anchor is intercepted only if the anchor wraps an img and its href is unresolvable,
        // ends in an image extension, or equals the resolved img src. For example, an href ending
        // in .pdf around a .png thumbnail stays a normal link. Iframes are rescanned every second,
        // and a per-document flag stops duplicate listeners. Custom attributes are sent 500 ms
        // after setUser.
        return """
            <!doctype html>
            <html>
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
              <title>Chatwoot</title>
              <style>
                html, body {
                  margin: 0;
                  padding: 0;
                  width: 100%;
                  max-width: 100%;
                  overflow-x: hidden;
                  touch-action: pan-y;
                }
              </style>
            </head>
            <body>
              <script>
                window.chatwootSettings = {
                  hideMessageBubble: true,
                  locale: $localeJson
                };

                function notifyNative(state, loadIdentifier) {
                  if (window.ChatwootAndroid && typeof window.ChatwootAndroid.onEvent === "function") {
                    window.ChatwootAndroid.onEvent(
                      JSON.stringify({
                        state: state,
                        loadIdentifier: loadIdentifier
                      })
                    );
                  }
                }

                function notifyNativeDownload(url) {
                  if (window.ChatwootAndroid && typeof window.ChatwootAndroid.onDownload === "function") {
                    window.ChatwootAndroid.onDownload(
                      JSON.stringify({
                        url: url
                      })
                    );
                  }
                }

                function notifyNativeImagePreview(url) {
                  if (window.ChatwootAndroid && typeof window.ChatwootAndroid.onImagePreview === "function") {
                    window.ChatwootAndroid.onImagePreview(
                      JSON.stringify({
                        url: url
                      })
                    );
                  }
                }

                function installAttachmentClickHandler(doc) {
                  if (!doc || doc.__chatwootAndroidAttachmentHandlerInstalled) {
                    return;
                  }

                  doc.__chatwootAndroidAttachmentHandlerInstalled = true;
                  doc.addEventListener("click", function(event) {
                    var target = event.target;
                    var link = target && target.closest ? target.closest("a[href]") : null;
                    if (!link) {
                      return;
                    }

                    var previewImage = link.querySelector ? link.querySelector("img") : null;
                    if (!previewImage) {
                      return;
                    }

                    var linkUrl = resolveAbsoluteUrl(link.getAttribute("href"));
                    var imageUrl = resolveAbsoluteUrl(previewImage.getAttribute("src"));
                    var previewUrl = imageUrl || linkUrl;
                    if (previewUrl && (!linkUrl || isImageUrl(linkUrl) || linkUrl === imageUrl)) {
                      event.preventDefault();
                      event.stopPropagation();
                      notifyNativeImagePreview(previewUrl);
                    }
                  }, true);
                }

                function installAttachmentHandlerIntoFrames() {
                  var frames = document.querySelectorAll("iframe");
                  frames.forEach(function(frame) {
                    try {
                      var frameDocument = frame.contentDocument || (frame.contentWindow && frame.contentWindow.document);
                      installAttachmentClickHandler(frameDocument);
                    } catch (error) {
                    }
                  });
                }

                function resolveAbsoluteUrl(rawUrl) {
                  try {
                    return new URL(rawUrl, window.location.href).href;
                  } catch (error) {
                    return "";
                  }
                }

                function isImageUrl(url) {
                  if (!url) {
                    return false;
                  }

                  try {
                    var pathname = new URL(url).pathname.toLowerCase();
                    return [".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".svg", ".heic", ".heif"]
                      .some(function(extension) { return pathname.endsWith(extension); });
                  } catch (error) {
                    return false;
                  }
                }

                function installNativeDownloadHandler() {
                  if (window.__chatwootAndroidDownloadHandlerInstalled) {
                    return;
                  }
                  window.__chatwootAndroidDownloadHandlerInstalled = true;
                  installAttachmentClickHandler(document);
                  installAttachmentHandlerIntoFrames();
                  window.setInterval(installAttachmentHandlerIntoFrames, 1000);
                }

                window.addEventListener("chatwoot:ready", function() {
                  if (!window.${'$'}chatwoot) {
                    return;
                  }

                  try {
                    var identifier = ${jsonStringLiteral(userIdentifier)};
                    var userName = ${jsonStringLiteral(userContext?.name.orEmpty())};
                    var identifierHash = ${jsonStringLiteral(identifierHash.orEmpty())};
                    var customAttributes = ${jsonObjectLiteral(configuration.customAttributes)};

                    if (identifier && typeof window.${'$'}chatwoot.setUser === "function") {
                      var userPayload = { name: userName || identifier };
                      if (identifierHash) {
                        userPayload.identifier_hash = identifierHash;
                      }
                      window.${'$'}chatwoot.setUser(identifier, userPayload);
                    }

                    if (
                      customAttributes &&
                      Object.keys(customAttributes).length > 0 &&
                      typeof window.${'$'}chatwoot.setCustomAttributes === "function"
                    ) {
                      setTimeout(function() {
                        window.${'$'}chatwoot.setCustomAttributes(customAttributes);
                      }, 500);
                    }

                    window.${'$'}chatwoot.toggleBubbleVisibility("hide");
                    window.${'$'}chatwoot.toggle("open");
                    installNativeDownloadHandler();
                    notifyNative("ready", ${jsonStringLiteral(loadIdentifier)});
                  } catch (error) {
                    notifyNative("error", ${jsonStringLiteral(loadIdentifier)});
                  }
                });

                window.addEventListener("chatwoot:opened", function() {
                  notifyNative("opened", ${jsonStringLiteral(loadIdentifier)});
                });

                window.addEventListener("chatwoot:closed", function() {
                  notifyNative("closed", ${jsonStringLiteral(loadIdentifier)});
                });

                (function(d, t) {
                  var baseUrl = ${jsonStringLiteral(baseUrl)};
                  var g = d.createElement(t), s = d.getElementsByTagName(t)[0];
                  g.src = baseUrl + "/packs/js/sdk.js";
                  g.async = true;
                  s.parentNode.insertBefore(g, s);
                  g.onload = function() {
                    window.chatwootSDK.run({
                      websiteToken: ${jsonStringLiteral(configuration.websiteToken)},
                      baseUrl: baseUrl
                    });
                  };
                  g.onerror = function() {
                    notifyNative("error", ${jsonStringLiteral(loadIdentifier)});
                  };
                })(document, "script");
              </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Items are joined with the default ", " separator, and each is serialized through
     * jsonValueLiteral, so nested arrays and objects recurse; an empty list gives "[]".
     */
    private fun jsonArrayLiteral(list: List<ChatwootParameterValue>): String =
        list.joinToString(prefix = "[", postfix = "]") { item -> jsonValueLiteral(item) }

    /**
     * Keys go through jsonStringLiteral and entries keep the map's iteration order. An empty map
     * gives "{}", which has zero keys in the page, so setCustomAttributes is not called.
     */
    private fun jsonObjectLiteral(map: Map<String, ChatwootParameterValue>): String =
        map.entries.joinToString(prefix = "{", postfix = "}") { entry ->
            jsonStringLiteral(entry.key) + ": " + jsonValueLiteral(entry.value)
        }

    private fun jsonStringLiteral(value: String): String = buildString {
        append('"')
        for (char in value) {
            when (char) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                // 避免在内联 <script> 中出现 "</script>" 提前结束脚本
                '<' -> append("\\u003c")
                else -> append(char)
            }
        }
        append('"')
    }

    /**
     * The when is exhaustive over the sealed class, so a new subclass will not compile until it
     * has a branch here. For numbers, 3.0 % 1.0 is 0.0, which prints "3", while 2.5 prints "2.5".
     * NaN % 1.0 is NaN, so NaN and infinities take the toString branch.
     */
    private fun jsonValueLiteral(value: ChatwootParameterValue): String = when (value) {
        is ChatwootParameterValue.StringValue -> jsonStringLiteral(value.value)
        // 整数值输出为不带小数点的形式
        is ChatwootParameterValue.NumberValue ->
            if (value.value % 1.0 == 0.0) value.value.toLong().toString() else value.value.toString()
        is ChatwootParameterValue.BoolValue -> value.value.toString()
        is ChatwootParameterValue.ObjectValue -> jsonObjectLiteral(value.value)
        is ChatwootParameterValue.ArrayValue -> jsonArrayLiteral(value.value)
        // NullValue is a singleton object, so it is matched by equality rather than with is.
        ChatwootParameterValue.NullValue -> "null"
    }
}
