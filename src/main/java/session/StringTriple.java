/*
 * Mutable holder of three public strings used as the data passed to Session.bindData. Only first
 * is annotated non-null, and all three fields can be reassigned after construction.
 */
package session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StringTriple {
    @NonNull
    public String first;
    @Nullable
    public String second;
    @Nullable
    public String third;

    public StringTriple(@NonNull String first,
                           @Nullable String second,
                           @Nullable String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
