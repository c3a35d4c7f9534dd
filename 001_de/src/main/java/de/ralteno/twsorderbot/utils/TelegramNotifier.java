/*
 * Sends a text message to a Telegram chat through the Bot API sendMessage endpoint, as an HTTP GET
 * with query parameters. The bot token is chosen from the app.mainClass system property. The
 * static method does the work, and the instance method only forwards to it. Send failures are
 * logged as warnings rather than thrown, so a notification problem never stops the caller.
 */
package de.ralteno.twsorderbot.utils;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

public final class TelegramNotifier {

  public static void sendMessage(String chatid, String messageBody, Logger logger) {

    String botToken = "botYOUR_BOT_TOKEN";

    // Select the bot token depending on the main class of the application
    try {
      // If the property is unset, getProperty returns null and equalsIgnoreCase throws
      // NullPointerException. The catch below absorbs it, so the default token stays in use.
      String mainClass = System.getProperty("app.mainClass");
      // The match ignores case, and both recognised main classes select the same secondary token.
      if (mainClass.equalsIgnoreCase("de.ralteno.twsorderbot.AppDT")) {
        botToken = "botYOUR_SECONDARY_BOT_TOKEN";
      }
      if (mainClass.equalsIgnoreCase("de.ralteno.twsorderbot.AppWT")) {
        botToken = "botYOUR_SECONDARY_BOT_TOKEN";
      }
    } catch (Exception e) {
      // property not set: keep the default token
    }
        
    String uriSend = "";
    HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .version(HttpClient.Version.HTTP_2)
        .build();

    // Leading and trailing whitespace is stripped from the chat id. With parse_mode html, Telegram
    // reads HTML markup in messageBody.
    java.net.URI uri = UriBuilder.fromUri("https://api.telegram.org")
        .path("/" + botToken + "/sendMessage")
        .queryParam("chat_id", chatid.strip())
        .queryParam("text", messageBody)
        .queryParam("parse_mode", "html")
        .build("bot" + botToken);

    HttpRequest request = HttpRequest.newBuilder()
          .GET()
          .uri(uri)
          .timeout(Duration.ofSeconds(5))
          .build();

    try {
        // The reply is converted to a string and then discarded. Only I/O errors, timeouts after 5
        // seconds and interruption reach the catch.
        httpClient.send(request, HttpResponse.BodyHandlers.ofString()).toString();
    } catch (IOException | InterruptedException e) {
      logger.warning("Error sending message to Telegram Bot");
      logger.warning(e.getMessage());
      logger.info(uriSend);
      if (e instanceof InterruptedException) {
        // Re-sets the interrupt flag so that code higher up the thread still sees the
        // interruption.
        Thread.currentThread().interrupt();
      }
    }

  }
  
  /** Instance form used by 002-007; sends through {@link #sendMessage}. */
  public void sendMessageToUserID(String chatId, String text, Logger logger) {
    sendMessage(chatId, text, logger);
  }

}
