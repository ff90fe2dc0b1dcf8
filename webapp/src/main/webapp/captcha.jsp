<%@ page contentType="text/plain" import="com.drasatia.servlet.ApplicationBus,com.drasatia.servlet.captcha.CaptchaProviderFactory,com.drasatia.servlet.captcha.ReCaptchaProvider" %><%
    CaptchaProviderFactory factory = (CaptchaProviderFactory) ApplicationBus.getApplicationBus(application)
            .lookup("/com/drasatia/servlet/captcha/CaptchaProviderFactory");
%>public key: <%= ((ReCaptchaProvider) factory.getCaptchaProvider()).getPublicKey() %>
