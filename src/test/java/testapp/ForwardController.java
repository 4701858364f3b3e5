package testapp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Forwards to another URL of the same DispatcherServlet, which dispatches again inside the request. */
@RestController
public class ForwardController {
    @GetMapping("/forward")
    public void forward(HttpServletRequest req, HttpServletResponse res) throws Exception {
        req.getRequestDispatcher("/hello/7").forward(req, res);
    }
}
