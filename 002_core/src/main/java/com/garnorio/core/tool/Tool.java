package com.garnorio.core.tool;

import com.garnorio.core.tool.util.ExitStatus;

import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a command line tool: parses the arguments against options(), then initializes and
 * executes the tool, and turns what fails into an {@link ExitStatus}.
 */
public abstract class Tool implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(Tool.class);

    /**
     * Runs the tool. A command line that does not parse prints its message and the usage and
     * ends with FAILURE; any other exception goes to the tool's handleException.
     */
    public static ExitStatus run(Tool tool, String[] args) {
        // One Options instance serves both the parse and the usage text.
        Options options = tool.options();
        try {
            CommandLine commandLine = new DefaultParser().parse(options, args);
            // initialize runs only after a successful parse. A ParseException it throws also
            // prints the usage.
            tool.initialize(commandLine);
            return tool.execute();
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            new HelpFormatter().printHelp(tool.getClass().getSimpleName() + " [options] path...", options);
            return ExitStatus.FAILURE;
        } catch (Exception e) {
            // run never closes the tool, so the caller still owns it.
            return tool.handleException(e);
        }
    }

    /**
     * The resource bundle named after the class.
     */
    public static ResourceBundle messagesFor(Class<?> type) {
        // Throws MissingResourceException when no bundle has that name.
        return ResourceBundle.getBundle(type.getName());
    }

    /**
     * The options this tool takes; subclasses add theirs to these.
     */
    protected Options options() {
        return new Options();
    }

    protected void initialize(CommandLine commandLine) throws Exception {
    }

    protected abstract ExitStatus execute() throws Exception;

    /**
     * Maps the exception's class name to a status.
     */
    protected ExitStatus handleException(Exception exception) {
        // The exception is the last argument, so SLF4J logs its stack trace too.
        logger.error("{} failed: {}", getClass().getSimpleName(), exception.toString(), exception);
        return ExitStatus.forExceptionString(exception.getClass().getName());
    }

    @Override
    public void close() {
    }
}
