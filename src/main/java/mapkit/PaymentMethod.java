/*
 * Contract for a payment service: creates orders and reports its name.
 */
package mapkit;

public interface PaymentMethod {
    String createOrder(String playerName, double amount, String orderId);
    
    /**
     * 获取支付方式的显示名称
     * @return 显示名称
     */
    String getDisplayName();
}
