/*
 * Bukkit executor for a standalone command that hands every call to a MainCommand of its own as
 * the top subcommand.
 */
package mapkit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;

/**
 * /yupaytop：执行 /yupay top，参数不变。
 */
public final class TopCommand implements CommandExecutor {
   private final MainCommand main;

   public TopCommand(Yupay plugin) {
      this.main = new MainCommand(plugin);
   }

   @Override
   public final boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
      // Label and args pass through unchanged; a false result makes Bukkit show the command's
      // usage.
      return this.main.runSubcommand("top", sender, command, label, args);
   }
}
