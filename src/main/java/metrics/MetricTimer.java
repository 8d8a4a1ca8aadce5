package metrics;

import androidx.annotation.Nullable;

import io.sentry.CustomSamplingContext;
import io.sentry.ISpan;
import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

/**
 * A timed trace sent through Sentry as a transaction named {@code name} with operation
 * {@code entity}. A given sample rate travels in the sampling context under
 * "key_custom_sample_rate", where SentryReporter's sampler reads it.
 */
public class MetricTimer {

    private final ITransaction transaction;

    public MetricTimer(String name, String entity) {
        this(name, entity, null);
    }

    public MetricTimer(String name, String entity, @Nullable Double sampleRate) {
        CustomSamplingContext samplingContext = new CustomSamplingContext();
        if (sampleRate != null) {
            samplingContext.set("key_custom_sample_rate", sampleRate);
        }
        transaction = Sentry.startTransaction(name, entity, samplingContext);
    }

    public void addTag(String key, @Nullable String value) {
        if (value != null) {
            transaction.setTag(key, value);
        }
    }

    public Span startSpan(String name) {
        return new Span(transaction.startChild(name));
    }

    public void setError(Throwable error) {
        transaction.setThrowable(error);
        transaction.setStatus(SpanStatus.INTERNAL_ERROR);
    }

    public void finish() {
        transaction.finish();
    }

    public static class Span {

        private final ISpan span;

        Span(ISpan span) {
            this.span = span;
        }

        public Span startChild(String name) {
            return new Span(span.startChild(name));
        }

        public void end() {
            span.finish();
        }
    }
}
