package unnamed;

/**
 * A soft key command: the label drawn on the soft key bar. Commands are compared by identity;
 * every command the program makes uses id -1.
 */
public class Command {
    public String label;
    public short id;

    public Command(String label, short id) {
        this.label = label;
        this.id = id;
    }
}
