/*
 * Checked exception that carries an optional details text besides its message; describe in
 * WorkingTreeStatus prints only the message.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class GitException extends Exception {
    private final @Nullable String details;

    public GitException(String message, @Nullable String details) {
        super(message);
        this.details = details;
    }

    public @Nullable String getDetails() {
        return details;
    }
}
