/*
 * Wraps an HttpClient, passes every call through, and keeps one Outcome record per account
 * operation. begin() names the operation and clears the record. Each send or sendAsync calls
 * sent() before dispatch, then answered() or failed(), so the record always describes the latest
 * request. failure() turns that record into a KrakenAccountFailure message, so begin() is meant to
 * come before an operation's requests and failure() after them.
 */
package net.runelite.client.headless;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Wraps the account API's HTTP client and records, for the operation begun last, which host the
 * last request went to and how it ended: its HTTP status and whether the answer was JSON, or the
 * transport failure.
 */
class KrakenAccountNetwork extends HttpClient
{
	private final HttpClient client;
	/**
	 * Replaced as a whole and never changed in place, so a reader on another thread sees one
	 * consistent record through this volatile field.
	 */
	private volatile Outcome outcome = new Outcome("", "", 0, "", "");

	KrakenAccountNetwork(HttpClient client)
	{
		this.client = client;
	}

	void begin(String operation)
	{
		// Clears host, status and failure, so until a request goes out failure() reports "no
		// request was sent" for this operation.
		outcome = new Outcome(operation, "", 0, "", "");
	}

	Outcome outcome()
	{
		return outcome;
	}

	/**
	 * The message followed by the recorded diagnostic, e.g. "... [Discord code exchange: host
	 * 127.0.0.1, ConnectException]".
	 */
	KrakenAccountFailure failure(String message, Throwable cause)
	{
		Outcome value = outcome;
		StringBuilder text = new StringBuilder(message).append(" [")
			.append(value.operation.isEmpty() ? "Account" : value.operation).append(": ");
		// For example, host h answering 404 with a text/html body gives "msg [op: host h, HTTP
		// 404, non-JSON response]".
		if (value.host.isEmpty())
		{
			text.append("no request was sent");
		}
		else
		{
			text.append("host ").append(value.host);
			// A transport failure is reported ahead of any status; failed() also resets status to
			// 0.
			if (!value.failure.isEmpty())
			{
				text.append(", ").append(value.failure);
			}
			else if (value.status > 0)
			{
				text.append(", HTTP ").append(value.status).append(", ").append(value.format).append(" response");
			}
			else
			{
				// Host set but no status or failure: the request is still pending, or ended in a
				// way send() does not catch, such as an InterruptedException.
				text.append(", no response");
			}
		}
		return new KrakenAccountFailure(text.append(']').toString(), cause);
	}

	private void sent(HttpRequest request)
	{
		String host = request.uri().getHost();
		// Keeps only the operation name, dropping an earlier request's status and failure; a URI
		// without a host records an empty host.
		outcome = new Outcome(outcome.operation, host == null ? "" : host, 0, "", "");
	}

	private void answered(HttpResponse<?> response)
	{
		// A missing Content-Type counts as non-JSON. The match is a case-insensitive substring, so
		// "application/problem+json" counts as JSON.
		boolean json = response.headers().firstValue("Content-Type")
			.map(type -> type.toLowerCase(Locale.ROOT).contains("json")).orElse(false);
		outcome = new Outcome(outcome.operation, outcome.host, response.statusCode(), json ? "JSON" : "non-JSON", "");
	}

	private void failed(Throwable failure)
	{
		// Async failures arrive wrapped in CompletionException; unwrapping names the real cause,
		// e.g. "ConnectException" when it has no message.
		Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
		String text = cause.getClass().getSimpleName() + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
		outcome = new Outcome(outcome.operation, outcome.host, 0, "", text);
	}

	@Override
	public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException
	{
		sent(request);
		try
		{
			HttpResponse<T> response = client.send(request, handler);
			answered(response);
			return response;
		}
		catch (IOException | RuntimeException ex)
		{
			failed(ex);
			// Rethrown unchanged after recording; the caller still gets the original exception.
			throw ex;
		}
	}

	@Override
	public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> handler)
	{
		// A null push-promise handler means server pushes are not accepted.
		return sendAsync(request, handler, null);
	}

	@Override
	public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> handler,
		HttpResponse.PushPromiseHandler<T> pushes)
	{
		sent(request);
		// The recording stage is returned, so callers see the outcome recorded when it completes.
		return client.sendAsync(request, handler, pushes).whenComplete((response, failure) ->
		{
			if (failure != null)
			{
				failed(failure);
			}
			else
			{
				answered(response);
			}
		});
	}

	/**
	 * The remaining methods delegate unchanged, so the wrapper reports the wrapped client's
	 * settings.
	 */
	@Override
	public Optional<CookieHandler> cookieHandler()
	{
		return client.cookieHandler();
	}

	@Override
	public Optional<Duration> connectTimeout()
	{
		return client.connectTimeout();
	}

	@Override
	public Redirect followRedirects()
	{
		return client.followRedirects();
	}

	@Override
	public Optional<ProxySelector> proxy()
	{
		return client.proxy();
	}

	@Override
	public SSLContext sslContext()
	{
		return client.sslContext();
	}

	@Override
	public SSLParameters sslParameters()
	{
		return client.sslParameters();
	}

	@Override
	public Optional<Authenticator> authenticator()
	{
		return client.authenticator();
	}

	@Override
	public Version version()
	{
		return client.version();
	}

	@Override
	public Optional<Executor> executor()
	{
		return client.executor();
	}

	@Override
	public WebSocket.Builder newWebSocketBuilder()
	{
		return client.newWebSocketBuilder();
	}

	/** What the last request of one operation came to; status is 0 when no response arrived. */
	static final class Outcome
	{
		final String operation;
		final String host;
		/**
		 * 0 whenever no response arrived; format is set only alongside a positive status, and
		 * failure is empty unless the transport failed.
		 */
		final int status;
		final String format;
		final String failure;

		Outcome(String operation, String host, int status, String format, String failure)
		{
			this.operation = operation;
			this.host = host;
			this.status = status;
			this.format = format;
			this.failure = failure;
		}
	}
}
