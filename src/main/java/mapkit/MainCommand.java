/*
 * Runs the plugin's main command, which acts on the player-payment records and bans, the locked
 * map, the two economies and config.yml. The first argument picks a subcommand, which checks
 * permissions, parses the remaining arguments, calls the plugin's order, ban, map, economy or
 * config services and replies through message keys. runSubcommand lets the shortcut commands reuse
 * the same dispatch by putting the subcommand name in front of their arguments. Ban, unban and
 * convert look the player up on the command's thread and then do their storage or balance work in
 * an asynchronous task; convert returns to the main thread before moving money. Tab completion
 * follows the same subcommands and argument positions, mostly under the same permissions.
 */
package mapkit;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;

/**
 * Registered as both executor and tab completer; it keeps no state of its own between calls.
 */
public final class MainCommand implements CommandExecutor, TabCompleter {
   /**
    * The plugin through which every service, setting, message and economy hook used here is
    * reached.
    */
   private final Yupay plugin;

   public MainCommand(Yupay plugin) {
      this.plugin = plugin;
   }

   /**
    * With no arguments, or an unknown first argument, the help list is shown. Every branch returns
    * true, so Bukkit never falls back to the usage text from the command's registration.
    */
   @Override
   public final boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
      if (args.length == 0) {
         this.showHelp(sender);
         return true;
      }
      // Only the subcommand name is lowercased; its arguments pass on as typed, so player names
      // and values keep their case.
      String subCommand = args[0].toLowerCase();
      // For a lone subcommand such as top this yields an empty array rather than failing.
      String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
      switch (subCommand) {
         case "pay" -> {
            return this.handlePay(sender, subArgs, label);
         }
         case "top" -> {
            if (!sender.hasPermission("yupay.command.top")) {
               this.plugin.messages.sendPrefixed(sender, "no-permission");
               return true;
            }
            // Asks the order service for 10 entries; each must carry a String under name and a
            // Double under amount, as the casts below assume. Ranks are numbered from 1 in the
            // order returned.
            List<Map<String, Object>> topPayments = this.plugin.orderService.getTopPlayers(10);
            this.plugin.messages.send(sender, "top-header");
            if (topPayments.isEmpty()) {
               this.plugin.messages.send(sender, "top-empty");
            } else {
               for (int i = 0; i < topPayments.size(); i++) {
                  Map<String, Object> entry = topPayments.get(i);
                  String playerName = (String) entry.get("name");
                  double amount = (Double) entry.get("amount");
                  // Amounts are shown with two decimals, so 12.5 is printed as 12.50.
                  this.plugin.messages.send(sender, "top-format", "rank", String.valueOf(i + 1), "player", playerName, "amount", String.format("%.2f", amount));
               }
            }
            this.plugin.messages.send(sender, "top-footer");
            return true;
         }
         case "total" -> {
            if (!sender.hasPermission("yupay.command.total")) {
               this.plugin.messages.sendPrefixed(sender, "no-permission");
               return true;
            }
            // With no argument the sender's own total is looked up by UUID string; the console has
            // no UUID and gets the player-only reply instead.
            if (subArgs.length == 0) {
               if (sender instanceof Player player) {
                  double total = this.plugin.orderService.getTotalAmount(player.getUniqueId().toString());
                  this.plugin.messages.sendPrefixed(sender, "total-self", "amount", String.format("%.2f", total));
               } else {
                  this.plugin.messages.send(sender, "player-only");
               }
            } else if (subArgs.length == 1) {
               String opt = subArgs[0];
               // The word all is matched case-insensitively and needs yupay.admin on top of
               // yupay.command.total.
               if (opt.equalsIgnoreCase("all")) {
                  if (sender.hasPermission("yupay.admin")) {
                     double total = this.plugin.orderService.getServerTotalAmount();
                     this.plugin.messages.sendPrefixed(sender, "total-all", "amount", String.format("%.2f", total));
                  } else {
                     this.plugin.messages.sendPrefixed(sender, "no-permission");
                  }
               } else {
                  // The name is resolved through the order service rather than Bukkit, so only
                  // names it can map to a UUID are found.
                  String targetUuid = this.plugin.orderService.findUuidByName(opt);
                  if (targetUuid == null) {
                     this.plugin.messages.sendPrefixed(sender, "total-not-found");
                  } else {
                     double total = this.plugin.orderService.getTotalAmount(targetUuid);
                     // A known player whose total is zero or below gets the same not-found reply
                     // as an unknown name.
                     if (total > 0.0) {
                        this.plugin.messages.sendPrefixed(sender, "total-other", "player", opt, "amount", String.format("%.2f", total));
                     } else {
                        this.plugin.messages.sendPrefixed(sender, "total-not-found");
                     }
                  }
               }
            } else {
               // Two or more arguments land here; the usage line names the label the command was
               // typed with.
               this.plugin.messages.sendPrefixed(sender, "total-usage", "command", label);
            }
            return true;
         }
         case "history" -> {
            return this.handleHistory(sender, subArgs);
         }
         case "reload" -> {
            if (!sender.hasPermission("yupay.reload")) {
               this.plugin.messages.sendPrefixed(sender, "no-permission");
               return true;
            }
            // The reply depends only on the boolean reload returns; the sound plays only for a
            // player sender after a successful reload.
            boolean success = this.plugin.reload();
            if (success) {
               this.plugin.messages.sendPrefixed(sender, "reload-success");
               if (sender instanceof Player) {
                  Player player = (Player) sender;
                  SoundPlayer.playSound(player, "ORB_PICKUP", 1.0F);
               }
            } else {
               this.plugin.messages.sendPrefixed(sender, "reload-failed");
            }
            return true;
         }
         case "set" -> {
            return this.handleSet(sender, subArgs);
         }
         case "convert" -> {
            return this.handleConvert(sender, subArgs);
         }
         case "ban" -> {
            if (!sender.hasPermission("yupay.ban")) {
               this.plugin.messages.sendPrefixed(sender, "no-permission");
               return true;
            }
            if (subArgs.length < 1) {
               this.plugin.messages.send(sender, "ban-usage");
               return true;
            }
            String targetName = subArgs[0];
            String reason = null;
            if (subArgs.length >= 2) {
               // Everything after the name is joined with single spaces as the reason, e.g. ban
               // Steve spam in chat gives the reason spam in chat; with no extra words the reason
               // stays null.
               reason = String.join(" ", Arrays.copyOfRange(subArgs, 1, subArgs.length));
            }
            final boolean isAll = targetName.equalsIgnoreCase("all");
            // Extract UUID once on main thread
            final String uuidStr;
            // The all form is handed to the ban manager as the literal "*" in place of a UUID.
            if (isAll) {
               uuidStr = "*";
            } else {
               OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
               // A name Bukkit has never seen play and that isn't online now is refused before any
               // task is scheduled.
               if (!target.hasPlayedBefore() && !target.isOnline()) {
                  this.plugin.messages.send(sender, "player-not-found");
                  return true;
               }
               uuidStr = target.getUniqueId().toString();
            }
            
            // The lambda needs an effectively final copy, since reason is assigned conditionally
            // above.
            final String reasonFinal = reason;
            // The banned check and the ban run together in one asynchronous task, so both calls
            // are made off the main thread; the reply comes from that task, after the command has
            // already returned.
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
               if (this.plugin.banManager.isBanned(uuidStr)) {
                  this.plugin.messages.send(sender, "player-already-banned");
                  return;
               }
               this.plugin.banManager.ban(uuidStr, reasonFinal);
               // The reply echoes the name as typed, e.g. all, not the UUID string.
               this.plugin.messages.send(sender, "ban-success", "player", targetName);
            });
            return true;
         }
         case "unban" -> {
            if (!sender.hasPermission("yupay.ban")) {
               this.plugin.messages.sendPrefixed(sender, "no-permission");
               return true;
            }
            if (subArgs.length < 1) {
               this.plugin.messages.send(sender, "unban-usage");
               return true;
            }
            String targetName = subArgs[0];
            // Mirrors ban: the same permission, the same mapping of all to "*", the same
            // known-player check, and a reply that echoes the typed name.
            final boolean isAll = targetName.equalsIgnoreCase("all");
            final String uuidStr;
            if (isAll) {
               uuidStr = "*";
            } else {
               OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
               if (!target.hasPlayedBefore() && !target.isOnline()) {
                  this.plugin.messages.send(sender, "player-not-found");
                  return true;
               }
               uuidStr = target.getUniqueId().toString();
            }
            
            // A target the ban manager doesn't report as banned only gets a reply; nothing is
            // changed.
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
               if (!this.plugin.banManager.isBanned(uuidStr)) {
                  this.plugin.messages.send(sender, "player-not-banned");
                  return;
               }
               this.plugin.banManager.unban(uuidStr);
               this.plugin.messages.send(sender, "unban-success", "player", targetName);
            });
            return true;
         }
         case "cancel" -> {
            // cancel has no permission check and is offered to everyone in tab completion, but it
            // needs a player sender.
            if (!(sender instanceof Player)) {
               this.plugin.messages.send(sender, "player-only");
               return true;
            }
            Player player = (Player) sender;
            // The lock state is checked first so a player with nothing locked gets a different
            // reply from one whose unlock failed.
            if (!this.plugin.mapSender.isLocked(player)) {
               this.plugin.messages.send(player, "map-not-locked");
               return true;
            }
            if (this.plugin.mapSender.unlock(player, true)) {
               this.plugin.messages.send(player, "map-cancelled");
               SoundPlayer.playSound(player, "NOTE_BASS", 0.5F);
               return true;
            }
            this.plugin.messages.send(player, "map-unlock-failed");
            return true;
         }
         // info is accepted as a second name for config, though tab completion offers only config.
         case "config", "info" -> {
            if (!sender.hasPermission("yupay.admin")) {
               this.plugin.messages.sendPrefixed(sender, "no-permission");
               return true;
            }
            // Each line shows the value read now, or the given fallback when the key is absent; a
            // missing string prints as null through String.valueOf.
            ConfigReader cfg = this.plugin.config;
            this.plugin.messages.send(sender, "config-header");
            sendConfigLine(sender, "default-method", cfg.getString("pay.default-method", null));
            sendConfigLine(sender, "min-amount", cfg.getDouble("pay.min-amount", 0D));
            sendConfigLine(sender, "max-amount", cfg.getDouble("pay.max-amount", 0D));
            sendConfigLine(sender, "max-daily-amount", cfg.getDouble("pay.max-daily-amount", 0D));
            sendConfigLine(sender, "economy-type", cfg.getString("economy.type", null));
            sendConfigLine(sender, "economy-rate", cfg.getDouble("economy.rate", 0D));
            sendConfigLine(sender, "economy-enabled", cfg.getBoolean("economy.enabled", false));
            sendConfigLine(sender, "commands-enabled", cfg.getBoolean("commands.enabled", false));
            this.plugin.messages.send(sender, "config-footer");
            return true;
         }
         case "help" -> {
            this.showHelp(sender);
            return true;
         }
         default -> {
            this.showHelp(sender);
            return true;
         }
      }
   }

   /**
    * /yupaypay, /yupaytop and /yupaytotal run the subcommand of the same name with their own
    * arguments, so each rule stays here.
    */
   final boolean runSubcommand(String subCommand, CommandSender sender, Command command, String label, String[] args) {
      // Example: pay with the arguments 10 alipay becomes pay 10 alipay. The label passes
      // unchanged, so a usage reply from pay shows the shortcut's label followed by pay.
      String[] fullArgs = new String[args.length + 1];
      fullArgs[0] = subCommand;
      System.arraycopy(args, 0, fullArgs, 1, args.length);
      return this.onCommand(sender, command, label, fullArgs);
   }

   private boolean handlePay(CommandSender sender, String[] args, String label) {
      // Permission is checked before the player-only rule, so a console without the permission
      // sees no-permission.
      if (!sender.hasPermission("yupay.command.pay")) {
         this.plugin.messages.sendPrefixed(sender, "no-permission");
         return true;
      }
      if (!(sender instanceof Player)) {
         this.plugin.messages.send(sender, "player-only");
         return true;
      }
      boolean noReward = false;
      // The flags are removed wherever they appear, matched case-insensitively, and repeats are
      // all dropped: pay -n 10 --NO-REWARD wechat leaves 10 wechat with noReward set.
      List<String> filteredArgs = new ArrayList<>(Arrays.asList(args));
      Iterator<String> iterator = filteredArgs.iterator();
      while (iterator.hasNext()) {
         String arg = iterator.next();
         if (arg.equalsIgnoreCase("-n") || arg.equalsIgnoreCase("--no-reward")) {
            noReward = true;
            iterator.remove();
         }
      }
      args = filteredArgs.toArray(new String[0]);

      // A command holding only flags ends up here too, e.g. pay -n.
      if (args.length == 0) {
         this.plugin.messages.sendPrefixed(sender, "usage-error", "command", label + " pay");
         return true;
      }
      Player player = (Player) sender;
      double amount = 0.0D;
      String methodInput = null;
      // The output mode starts at the plugin default and is replaced only when the arguments
      // supply one.
      String outputMode = this.plugin.getDefaultOutputMode();
      try {
         // Double.parseDouble also takes forms such as 1e2, read as 100; text it can't parse is
         // caught below with the same reply as an out-of-range amount.
         amount = Double.parseDouble(args[0]);
         // The amount must lie between 0.01 and 99999 inclusive; written so that NaN fails it too.
         if (!(amount >= 0.01D && amount <= 99999.0D)) {
            this.plugin.messages.sendPrefixed(sender, "invalid-amount");
            return true;
         }
         // With exactly two arguments the second is a payment method if it is one of the known
         // names, otherwise it becomes the output mode: pay 10 map gives no method and mode map.
         if (args.length >= 2) {
            if (this.plugin.getPaymentMethodNames().contains(args[1].toLowerCase())) {
               methodInput = args[1].toLowerCase();
            } else {
               outputMode = args[1].toLowerCase();
            }
         }
         // With three or more, the second is always the method and the third the mode, overriding
         // the choice above even when the second isn't a known method name; anything past the
         // third is ignored. pay 10 alipay link gives method alipay and mode link.
         if (args.length >= 3) {
            methodInput = args[1].toLowerCase();
            outputMode = args[2].toLowerCase();
         }

      } catch (NumberFormatException e) {
         this.plugin.messages.sendPrefixed(sender, "invalid-amount");
         return true;
      }
      // methodInput may still be null here; the sender is passed alongside the player, and both
      // are the same object.
      this.plugin.processPayment(player, amount, methodInput, sender, outputMode, noReward);
      return true;
   }

   /**
    * Any first argument that parses as an int is a page number; anything else is a player name and
    * needs yupay.admin. history 2 shows page 2 of one's own records, history Steve 3 page 3 of
    * Steve's.
    */
   private boolean handleHistory(CommandSender sender, String[] args) {
      int page = 1;
      String targetName = null;

      if (args.length >= 1) {
         try {
            page = Integer.parseInt(args[0]);
         } catch (NumberFormatException e) {
            if (!sender.hasPermission("yupay.admin")) {
               this.plugin.messages.sendPrefixed(sender, "no-permission");
               return true;
            }
            targetName = args[0];
            if (args.length >= 2) {
               try {
                  // A second argument that isn't an int is ignored and the page stays at 1.
                  page = Integer.parseInt(args[1]);
               } catch (NumberFormatException ignored) {
               }
            }
         }
      }

      if (targetName == null) {
         // One's own history needs a player sender, checked before yupay.command.history, and is
         // keyed by the sender's UUID and name.
         if (!(sender instanceof Player)) {
            this.plugin.messages.send(sender, "player-only");
            return true;
         }
         if (!sender.hasPermission("yupay.command.history")) {
            this.plugin.messages.sendPrefixed(sender, "no-permission");
            return true;
         }
         Player player = (Player) sender;
         sendHistory(sender, player.getUniqueId().toString(), player.getName(), page);
      } else {
         // Repeats the admin check made when the name was parsed, so this branch needs it either
         // way.
         if (!sender.hasPermission("yupay.admin")) {
            this.plugin.messages.sendPrefixed(sender, "no-permission");
            return true;
         }
         // As for total, the name goes through the order service; an unknown name reuses the
         // total-not-found message.
         String targetUuid = this.plugin.orderService.findUuidByName(targetName);
         if (targetUuid == null) {
            this.plugin.messages.send(sender, "total-not-found");
            return true;
         }
         sendHistory(sender, targetUuid, targetName, page);
      }
      return true;
   }
   
   /**
    * Moves one player's balance from one currency to the other, taking the player, source type,
    * target type and amount in that order. Checks run in order: count, amount, source type, target
    * type, distinct types, known player, both hooks present; the first that fails decides the
    * reply.
    */
   private boolean handleConvert(CommandSender sender, String[] args) {
      if (!sender.hasPermission("yupay.convert") && !sender.hasPermission("yupay.admin")) {
         this.plugin.messages.sendPrefixed(sender, "no-permission");
         return true;
      }
      if (args.length < 4) {
         this.plugin.messages.send(sender, "convert-usage");
         return true;
      }
      String targetName = args[0];
      final String fromType = args[1].toLowerCase();
      final String toType = args[2].toLowerCase();
      final double amount;
      
      try {
         // Points are whole numbers, so a points amount is cut toward zero: 10.7 checks, takes,
         // converts and reports 10 points.
         amount = fromType.equals("points") ? (int) Double.parseDouble(args[3]) : Double.parseDouble(args[3]);
         // Zero and negatives fail, including a points amount under 1 that the cast turned into 0,
         // such as 0.5.
         if (amount <= 0) {
            throw new NumberFormatException();
         }
      } catch (NumberFormatException e) {
         this.plugin.messages.send(sender, "convert-invalid-amount");
         return true;
      }
      
      // Types are checked after the amount, so a bad amount is reported even when a type is also
      // wrong.
      if (!fromType.equals("vault") && !fromType.equals("points")) {
         this.plugin.messages.send(sender, "convert-invalid-from");
         return true;
      }
      if (!toType.equals("vault") && !toType.equals("points")) {
         this.plugin.messages.send(sender, "convert-invalid-to");
         return true;
      }
      if (fromType.equals(toType)) {
         this.plugin.messages.send(sender, "convert-same-type");
         return true;
      }
      
      OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
      // The player must have played before or be online; this lookup runs before any task is
      // scheduled.
      if (!target.hasPlayedBefore() && !target.isOnline()) {
         this.plugin.messages.send(sender, "player-not-found");
         return true;
      }
      
      // Copy necessary data to be used in the task
      final Economy economy = this.plugin.vaultEconomy;
      final PlayerPointsAPI pointsApi = this.plugin.playerPointsApi;
      
      // Both hooks are required, since each direction takes from one economy and gives to the
      // other.
      if (economy == null || pointsApi == null) {
         this.plugin.messages.send(sender, "convert-economy-unavailable");
         return true;
      }
      
      // The balance is read and the result computed in an asynchronous task, then the balances are
      // changed in a task back on the main thread; the command returns before either runs.
      Bukkit.getScheduler().runTaskAsynchronously(this.plugin, () -> {
         // Check balance
         double balance = 0;
         if (fromType.equals("vault")) {
            balance = economy.getBalance(target);
         } else {
            balance = pointsApi.look(target.getUniqueId());
         }
         
         // The small tolerance lets floating-point noise pass: a balance of 9.99995 covers an
         // amount of 10.
         if (balance < amount - 0.0001) {
            this.plugin.messages.send(sender, "convert-insufficient", "type", fromType, "balance", String.format("%.2f", balance));
            return;
         }
         
         // Calculate conversion
         double convertedAmount;
         if (fromType.equals("vault") && toType.equals("points")) {
            // Rates are read from config when the task runs, defaulting to 100 points per vault
            // unit and 0.01 vault per point: 10 vault becomes 1000 points, 250 points become 2.50
            // vault.
            convertedAmount = amount * plugin.config.getDouble("conversion-rates.vault-to-points", 100.0);
         } else {
            convertedAmount = amount * plugin.config.getDouble("conversion-rates.points-to-vault", 0.01);
         }
         
         // Round based on target type
         if (toType.equals("points")) {
            // Points are rounded to the nearest whole number: 3.456 vault times 100 is 345.6,
            // giving 346 points.
            convertedAmount = Math.round(convertedAmount);
         } else {
            // Vault results are rounded to cents: 123 points times 0.01 gives 1.23.
            convertedAmount = Math.round(convertedAmount * 100.0) / 100.0;
         }
         
         // Apply changes
         final double finalConvertedAmount = convertedAmount;
         
         // Runs on the main thread; the balance may have changed between the check above and this
         // point.
         Bukkit.getScheduler().runTask(this.plugin, () -> {
            boolean success = false;
            // The withdrawal runs before the deposit, and a refused withdrawal (the balance may
            // have dropped since the check) deposits nothing; if the deposit throws, the withdrawal
            // has already happened and only the log entry and the failure message remain.
            try {
               // Deduct from source
               boolean taken;
               if (fromType.equals("vault")) {
                  taken = economy.withdrawPlayer(target, amount).transactionSuccess();
               } else {
                  // A points amount was already truncated when parsed, so this cast takes exactly
                  // the number that was checked.
                  taken = pointsApi.take(target.getUniqueId(), (int)amount);
               }
               
               // Give to target
               if (taken) {
                  if (toType.equals("vault")) {
                     economy.depositPlayer(target, finalConvertedAmount);
                  } else {
                     // The value was rounded to a whole number above, so the cast drops nothing
                     // for values within int range.
                     pointsApi.give(target.getUniqueId(), (int)finalConvertedAmount);
                  }
               }
               // success is true only when the source side was taken and no exception was thrown
               // afterwards.
               success = taken;
            } catch (Exception e) {
               // The log text comes from the message file with the exception message filled in,
               // and the exception is attached.
               plugin.getLogger().log(Level.SEVERE, this.plugin.messages.getPlainMessage("log-convert-failed", "error", e.getMessage()), e);
            }
            
            if (success) {
               // Both amounts are printed with two decimals, points included, e.g. 10.00 and
               // 1000.00.
               this.plugin.messages.send(sender, "convert-success", 
                  "player", target.getName(), 
                  "fromAmount", String.format("%.2f", amount),
                  "fromType", fromType,
                  "toAmount", String.format("%.2f", finalConvertedAmount),
                  "toType", toType);
            } else {
               this.plugin.messages.send(sender, "convert-failed");
            }
         });
      });
      
      return true;
   }

   /**
    * Formats any value with String.valueOf, so doubles, booleans and null all print as text.
    */
   private void sendConfigLine(CommandSender sender, String key, Object value) {
      this.plugin.messages.send(sender, "config-line", "key", key, "value", String.valueOf(value));
   }

   /**
    * Changes one listed setting in config.yml. The option name is lowercased but values are
    * compared case-sensitively, so default-method WeChat is rejected. The file is read, edited as
    * a nested map, written back, and then the plugin is reloaded; a read or write error stops with
    * set-failed before the later steps.
    */
   @SuppressWarnings({"ResultOfMethodCallIgnored", "unchecked"})
   private boolean handleSet(CommandSender sender, String[] args) {
      if (!sender.hasPermission("yupay.admin")) {
         this.plugin.messages.sendPrefixed(sender, "no-permission");
         return true;
      }
      if (args.length < 2) {
         this.plugin.messages.send(sender, "set-usage");
         return true;
      }
      String key = args[0].toLowerCase();
      String value = args[1];
      // Read on each call; only the one key chosen below is changed in the map before it is
      // written back.
      File configFile = new File(this.plugin.getDataFolder(), "config.yml");
      Map<String, Object> configMap;
      try {
         configMap = ConfigLoader.readMapFile(configFile);
      } catch (IOException e) {
         this.plugin.getLogger().log(Level.SEVERE, "无法读取配置文件", e);
         this.plugin.messages.send(sender, "set-failed");
         return true;
      }
      String configKey;
      Object configValue;
      switch (key) {
         case "default-method":
            if (!value.equals("wechat") && !value.equals("alipay")) {
               this.plugin.messages.send(sender, "set-invalid-method");
               return true;
            }
            configKey = "pay.default-method";
            configValue = value;
            break;
         // The three limits share one parse; any parsable double is accepted, negatives such as
         // the -1 offered in tab completion included, and the option name forms the key, e.g.
         // max-amount becomes pay.max-amount.
         case "min-amount", "max-amount", "max-daily-amount":
            try {
               double val = Double.parseDouble(value);
               configKey = "pay." + key;
               configValue = val;
            } catch (NumberFormatException e) {
               this.plugin.messages.send(sender, "set-invalid-number");
               return true;
            }
            break;
         case "economy-type":
            if (!value.equals("vault") && !value.equals("playerpoints")) {
               this.plugin.messages.send(sender, "set-invalid-economy");
               return true;
            }
            configKey = "economy.type";
            configValue = value;
            break;
         // rate writes economy.rate, not the conversion-rates keys that convert reads; the value
         // must be greater than zero, and NaN fails the negated test too.
         case "rate":
            try {
               double val = Double.parseDouble(value);
               if (!(val > 0)) {
                  this.plugin.messages.send(sender, "set-invalid-rate");
                  return true;
               }
               configKey = "economy.rate";
               configValue = val;
            } catch (NumberFormatException e) {
               this.plugin.messages.send(sender, "set-invalid-number");
               return true;
            }
            break;
         case "economy-enabled":
            // Only the exact lowercase words true and false are accepted, so parseBoolean sees
            // just those two.
            if (!value.equals("true") && !value.equals("false")) {
               this.plugin.messages.send(sender, "set-invalid-boolean");
               return true;
            }
            configKey = "economy.enabled";
            configValue = Boolean.parseBoolean(value);
            break;
         case "commands-enabled":
            if (!value.equals("true") && !value.equals("false")) {
               this.plugin.messages.send(sender, "set-invalid-boolean");
               return true;
            }
            configKey = "commands.enabled";
            configValue = Boolean.parseBoolean(value);
            break;
         default:
            this.plugin.messages.send(sender, "set-unknown-option");
            return true;
      }

      // 设置新值
      String[] keys = configKey.split("\\.");
      // Walks the dotted key, creating a LinkedHashMap for any missing level and replacing any
      // non-map value found there: for pay.min-amount it makes sure a map sits under pay and puts
      // min-amount in it.
      Map<String, Object> currentMap = configMap;
      for (int i = 0; i < keys.length - 1; i++) {
         Object temp = currentMap.get(keys[i]);
         if (!(temp instanceof Map<?, ?>)) {
            temp = new LinkedHashMap<String, Object>(); // 使用 LinkedHashMap 保持顺序
            currentMap.put(keys[i], temp);
         }
         // The unchecked cast relies on each level being a String-keyed map, read from the file or
         // created just above.
         currentMap = (Map<String, Object>) temp;
      }
      currentMap.put(keys[keys.length - 1], configValue);

      // 写配置文件
      try {
         // If the write fails, the edited map is dropped with this call and no reload happens.
         ConfigLoader.writeMapFile(configFile, configMap);
      } catch (IOException e) {
         this.plugin.getLogger().log(Level.SEVERE, "保存配置文件失败", e);
         this.plugin.messages.send(sender, "set-failed");
         return true;
      }

      // set-success follows the reload and echoes the option and the value as typed.
      this.plugin.reload();
      this.plugin.messages.send(sender, "set-success", "option", key, "value", value);
      return true;
   }


   private void sendHistory(CommandSender sender, String uuid, String name, int page) {
      int offset = (page - 1) * 10;
      List<Map<String, Object>> history = this.plugin.orderService.getHistory(uuid, offset);
      int totalRecords = this.plugin.orderService.countHistory(uuid);
      int totalPages = (int) Math.ceil(totalRecords / 10.0);

      // An empty page, such as one past the last, gets only the empty message even when earlier
      // pages hold records.
      if (history.isEmpty()) {
         this.plugin.messages.send(sender, "history-empty");
         return;
      }
      // The own-history header is used when the name matches the sender's exactly, also for an
      // admin naming themselves; otherwise the admin header names the player.
      if (sender instanceof Player && name.equals(((Player) sender).getName())) {
         this.plugin.messages.send(sender, "history-header");
      } else {
         this.plugin.messages.send(sender, "history-admin-header", "player", name);
      }
      // A new formatter per call, using the JVM's default time zone; timestamps are taken as epoch
      // milliseconds, as Date expects.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      for (int i = 0; i < history.size(); i++) {
         Map<String, Object> record = history.get(i);
         String orderId = (String) record.get("order_id");
         double amount = (Double) record.get("amount");
         String status = (String) record.get("status");
         long timestamp = (Long) record.get("timestamp");
         String time = sdf.format(new Date(timestamp));
         // Any status other than SUCCESS is shown with the pending text.
         String statusText = status.equals("SUCCESS") ? plugin.messages.getMessage("status-success") : plugin.messages.getMessage("status-pending");
         this.plugin.messages.send(sender, "history-line", "index", String.valueOf(offset + i + 1), "order_id", orderId, "amount", String.format("%.2f", amount), "status", statusText, "time", time);
      }
      this.plugin.messages.send(sender, "history-footer");
      this.plugin.messages.send(sender, "history-page-info", "page", String.valueOf(page), "total_pages", String.valueOf(totalPages));
   }

   /**
    * Lists only the lines the sender has permission for, each filled with an alias: the pay, top
    * and total lines use their shortcut commands, the rest the main command.
    */
   private void showHelp(CommandSender sender) {
      this.plugin.messages.send(sender, "help-header");

      if (sender.hasPermission("yupay.command.pay")) {
         String alias = this.resolveAlias("yupaypay");
         this.plugin.messages.send(sender, "help-line-pay", "command", alias);
      }

      if (sender.hasPermission("yupay.command.top")) {
         String alias = this.resolveAlias("yupaytop");
         this.plugin.messages.send(sender, "help-line-paytop", "command", alias);
      }

      if (sender.hasPermission("yupay.command.total")) {
         String alias = this.resolveAlias("yupaytotal");
         this.plugin.messages.send(sender, "help-line-paytotal", "command", alias);
      }

      if (sender.hasPermission("yupay.command.history")) {
         String alias = this.resolveAlias("yupay");
         this.plugin.messages.send(sender, "help-line-history", "command", alias);
      }

      if (sender.hasPermission("yupay.reload")) {
         String alias = this.resolveAlias("yupay");
         this.plugin.messages.send(sender, "help-line-yupay-reload", "command", alias);
      }

      if (sender.hasPermission("yupay.admin")) {
         String alias = this.resolveAlias("yupay");
         this.plugin.messages.send(sender, "help-line-set", "command", alias);
      }

      if (sender.hasPermission("yupay.ban")) {
         String alias = this.resolveAlias("yupay");
         this.plugin.messages.send(sender, "help-line-ban", "command", alias);
         this.plugin.messages.send(sender, "help-line-unban", "command", alias);
      }

      if (sender.hasPermission("yupay.admin") || sender.hasPermission("yupay.convert")) {
         String alias = this.resolveAlias("yupay");
         this.plugin.messages.send(sender, "help-line-convert", "command", alias);
      }
      if (sender.hasPermission("yupay.admin")) {
         String alias = this.resolveAlias("yupay");
         this.plugin.messages.send(sender, "help-line-config", "command", alias);
      }

      this.plugin.messages.send(sender, "help-footer");
   }

   /**
    * Gives the first alias declared for the named command, or the name itself when the plugin has
    * no such command or it has no aliases: yupaytop with aliases paytop and ptop gives paytop.
    */
   private String resolveAlias(String commandName) {
      PluginCommand cmd = this.plugin.getCommand(commandName);
      if (cmd == null) {
         return commandName;
      }
      List<String> aliases = cmd.getAliases();
      if (aliases == null || aliases.isEmpty()) {
         return commandName;
      }
      return aliases.get(0);
   }

   /**
    * Suggests by argument position, with args[0] as the subcommand; lists aren't narrowed by the
    * text typed so far and are empty, never null, when nothing fits.
    */
   @Nullable
   public final List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
      List<String> suggestions = new ArrayList<>();
      // Subcommands appear under the permissions onCommand checks; help and cancel are always
      // offered.
      if (args.length == 1) {
         List<String> subcommands = new ArrayList<>();
         if (sender.hasPermission("yupay.command.pay")) subcommands.add("pay");
         if (sender.hasPermission("yupay.command.top")) subcommands.add("top");
         if (sender.hasPermission("yupay.command.total")) subcommands.add("total");
         if (sender.hasPermission("yupay.command.history")) subcommands.add("history");
         if (sender.hasPermission("yupay.reload")) subcommands.add("reload");
         if (sender.hasPermission("yupay.admin")) subcommands.add("set");
         if (sender.hasPermission("yupay.admin") || sender.hasPermission("yupay.convert")) subcommands.add("convert");
         if (sender.hasPermission("yupay.ban")) {
            subcommands.add("ban");
            subcommands.add("unban");
         }
         if (sender.hasPermission("yupay.admin")) subcommands.add("config");
         subcommands.add("help");
         subcommands.add("cancel");
         suggestions.addAll(subcommands);
      } else if (args.length == 2) {
         // Position 2 holds the first argument after the subcommand: a player name, a pay amount,
         // a setting name or a history name or page.
         String subcommand = args[0].toLowerCase();
         if ("convert".equals(subcommand)) {
            for (Player p : Bukkit.getOnlinePlayers()) {
               suggestions.add(p.getName());
            }
         } else if ("ban".equals(subcommand) || "unban".equals(subcommand)) {
            suggestions.add("all");
            for (Player p : Bukkit.getOnlinePlayers()) {
               suggestions.add(p.getName());
            }
         } else if ("pay".equals(subcommand)) {
            suggestions.add("10");
            suggestions.add("20");
            suggestions.add("50");
            suggestions.add("100");
            suggestions.add("200");
            suggestions.add("500");
            // The no-reward flag is offered beside the amounts, since handlePay strips it from any
            // position.
            suggestions.add("-n");
         } else if ("total".equals(subcommand)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
               suggestions.add(player.getName());
            }
            if (sender.hasPermission("yupay.admin")) {
               suggestions.add("all");
            }
         } else if ("history".equals(subcommand)) {
            // Matches handleHistory: admins may name a player first, others can only give a page.
            if (sender.hasPermission("yupay.admin")) {
               // 管理员：建议在线玩家名
               for (Player player : Bukkit.getOnlinePlayers()) {
                  suggestions.add(player.getName());
               }
            } else {
               // 普通玩家：只能看自己，建议页数
               for (int i = 1; i <= 10; i++) {
                  suggestions.add(String.valueOf(i));
               }
            }
         } else if ("set".equals(subcommand)) {
            suggestions.add("default-method");       // 默认支付方式
            suggestions.add("economy-type");       // 经济
            suggestions.add("rate");             // 统一的汇率
            suggestions.add("economy-enabled");    
            suggestions.add("commands-enabled");   
            suggestions.add("min-amount");
            suggestions.add("max-amount");
            suggestions.add("max-daily-amount");
         }
      } else if (args.length == 3) {
         String subcommand = args[0].toLowerCase();
         if ("convert".equals(subcommand)) {
            suggestions.add("vault");
            suggestions.add("points");
         } else if ("set".equals(subcommand)) {
            String option = args[1].toLowerCase();
            if ("default-method".equals(option)) {
               suggestions.add("wechat");
               suggestions.add("alipay");
            } else if ("economy-type".equals(option)) {
               suggestions.add("vault");
               suggestions.add("playerpoints");
            } else if ("rate".equals(option)) {
               suggestions.add("100.0");
               suggestions.add("50.0");
               suggestions.add("200.0");
            } else if ("economy-enabled".equals(option) || "commands-enabled".equals(option)) {
               suggestions.add("true");
               suggestions.add("false");
            } else if ("min-amount".equals(option) || "max-amount".equals(option) || "max-daily-amount".equals(option)) {
               suggestions.add("10");
               suggestions.add("50");
               suggestions.add("100");
               suggestions.add("-1");
            }
         } else if ("history".equals(subcommand)) {
             if (sender.hasPermission("yupay.admin")) {
                 // 管理员：建议页数
                 for (int i = 1; i <= 10; i++) {
                     suggestions.add(String.valueOf(i));
                 }
             }
         } else if ("pay".equals(subcommand)) {
            // Payment methods and output modes are both offered here, since handlePay decides
            // between them by looking the word up in the method names.
            suggestions.addAll(this.plugin.getPaymentMethodNames());
            suggestions.add("text");
            suggestions.add("link");
            suggestions.add("map");
            suggestions.add("-n");
         }
      } else if (args.length == 4) {
         String subcommand = args[0].toLowerCase();
         if ("convert".equals(subcommand)) {
            // Here args[2] holds the source type, so the target suggestion is the other type.
            String toType = args[2].toLowerCase();
            if (toType.equals("vault")) {
               suggestions.add("points");
            } else if (toType.equals("points")) {
               suggestions.add("vault");
            }
         } else if ("pay".equals(subcommand)) {
            suggestions.add("text");
            suggestions.add("link");
            suggestions.add("map");
            suggestions.add("-n");
         }
      } else if (args.length == 5) {
         String subcommand = args[0].toLowerCase();
         // The fifth position is the convert amount.
         if ("convert".equals(subcommand)) {
            suggestions.add("10");
            suggestions.add("100");
            suggestions.add("1000");
         }
      }
      return suggestions;
   }
}
