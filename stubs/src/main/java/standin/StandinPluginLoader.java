// Stand-in of the server for running the plug-in here.
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class StandinPluginLoader {
    public record Setup(String name, File dataFolder, Server server, StandinLifecycle lifecycle) {
    }

    private static final ThreadLocal<Setup> PENDING = new ThreadLocal<>();

    private StandinPluginLoader() {
    }

    public static Setup currentSetup(Object plugin) {
        Setup setup = PENDING.get();
        if (setup == null) throw new IllegalStateException(plugin.getClass().getName() + " must be created by the stand-in server's loader");
        return setup;
    }

    static Plugin create(Setup setup, String mainClass) throws ReflectiveOperationException {
        PENDING.set(setup);
        try {
            return (Plugin) Class.forName(mainClass, true, StandinPluginLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        if (logger.getHandlers().length == 0) {
            logger.setUseParentHandlers(false);
            SimpleFormatter formatter = new SimpleFormatter();
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    StringWriter text = new StringWriter();
                    text.append('[').append(record.getLevel().getName()).append("] [").append(name).append("] ").append(formatter.formatMessage(record));
                    if (record.getThrown() != null) {
                        text.append(System.lineSeparator());
                        record.getThrown().printStackTrace(new PrintWriter(text));
                    }
                    System.err.println(text);
                }

                @Override
                public void flush() {
                    System.err.flush();
                }

                @Override
                public void close() {
                }
            });
        }
        return logger;
    }
}
