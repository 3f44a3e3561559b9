package net.obnevex.naru.api.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.routine.NaruStmtResult;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NText;

/**
 * A directive made of subcommands chosen by the first word.
 */
public abstract class NaruDirectiveBase implements NaruDirective {

    private final String name;
    private final String description;
    private final List<String> aliases;
    private final Map<String, AbstractSubCommand> subCommands = new LinkedHashMap<>();
    private String noCommand;

    /**
     * group is a category for listings (not an alias, and not kept: nothing lists by it); aliases
     * are other names of the directive.
     */
    protected NaruDirectiveBase(String name, String group, String description, String... aliases) {
        this.name = name;
        this.description = description;
        this.aliases = aliases == null ? List.of() : List.of(aliases);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public List<String> aliases() {
        return aliases;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** The subcommand run when the line is empty or starts with an option. */
    protected void noCommand(String subCommand) {
        this.noCommand = subCommand;
    }

    /** A later registration under the same name replaces the earlier one. */
    protected void register(AbstractSubCommand subCommand) {
        subCommands.put(subCommand.name(), subCommand);
    }

    /**
     * A first word naming a subcommand is consumed and that subcommand gets the rest. An empty
     * line or one starting with an option goes whole to the noCommand subcommand; any other first
     * word is an error.
     */
    @Override
    public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        AbstractSubCommand c = cmdLine.isEmpty() ? null : subCommands.get(cmdLine.peek().get().image());
        if (c != null) {
            cmdLine.next();
        } else if (noCommand != null && (cmdLine.isEmpty() || cmdLine.peek().get().isOption())) {
            c = subCommands.get(noCommand);
        }
        if (c == null) {
            String error = "/" + name + ": expected one of " + String.join(", ", subCommands.keySet());
            context.task().log(NaruLogMode.SCRIPT, NMsg.ofC("%s", error).asError());
            return NaruStmtResult.ofError(error);
        }
        return c.execute(context, cmdLine);
    }

    /**
     * One subcommand, found by name; its help and usage lines are not kept: nothing shows them.
     */
    public abstract static class AbstractSubCommand {
        private final String name;

        protected AbstractSubCommand(NaruDirectiveBase owner, String name, NText help, SubCommandHelp... usages) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        /** cmdLine holds the words after the subcommand name. */
        public abstract NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine);
    }

    /**
     * One usage line: argument syntax and what it does.
     */
    public static class SubCommandHelp {
        public SubCommandHelp(NaruDirectiveBase owner, NText args, NText description) {
        }
    }
}
