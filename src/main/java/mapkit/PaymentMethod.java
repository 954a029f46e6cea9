package mapkit;

public interface PaymentMethod {
    /**
     * Each payment provider implements this; PaymentManager looks providers up by method key.
     */
    String createOrder(String playerUuid, double amount, String itemName);
    
    /**
     * 获取订单ID
     * @return 订单ID
     */
    String getOrderId();
}
