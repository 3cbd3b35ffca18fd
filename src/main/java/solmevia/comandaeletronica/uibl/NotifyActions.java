/*
 * Keeps an in-process registry of NotifyReceiver callbacks keyed by action strings, optionally
 * scoped by an extra id. Id-scoped receivers take precedence: sendBroadcast first delivers to
 * every id that holds the action, and uses the plain action list only when no id-scoped receiver
 * was called. Delivery is synchronous on the caller's thread; each receiver's exception is printed
 * and swallowed, so the remaining receivers still run. Both maps are created on first
 * registration, and id entries are pruned as they empty.
 */
package solmevia.comandaeletronica.uibl;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotifyActions {

    /**
     * Maps an action to its receivers when they registered without an id; unregistering a receiver
     * empties these lists but never removes them.
     */
    private HashMap<String, List<NotifyReceiver>> _actions;
    /**
     * Maps an id to its own action-to-receivers map.
     */
    private HashMap<String, HashMap<String, List<NotifyReceiver>>> _actionsIds;

    /**
     * Duplicates are ignored by equals, so a receiver registered twice for one action is still
     * called once per broadcast.
     */
    public void registerReceiver(NotifyReceiver notifyReceiver, String action) {

        if (_actions == null)
            _actions = new HashMap<String, List<NotifyReceiver>>();

        if (!_actions.containsKey(action))
            _actions.put(action, new ArrayList<NotifyReceiver>());

        if (!_actions.get(action).contains(notifyReceiver))
            _actions.get(action).add(notifyReceiver);
    }

    /**
     * Same de-duplication within one id and action; the same receiver may also sit in the plain
     * list and under other ids.
     */
    public void registerReceiver(NotifyReceiver notifyReceiver, String action, String id) {

        if (_actionsIds == null)
            _actionsIds = new HashMap<String, HashMap<String, List<NotifyReceiver>>>();

        if (!_actionsIds.containsKey(id)) {
            _actionsIds.put(id, new HashMap<String, List<NotifyReceiver>>());
            _actionsIds.get(id).put(action, new ArrayList<NotifyReceiver>());
        }

        if (!_actionsIds.get(id).containsKey(action))
            _actionsIds.get(id).put(action, new ArrayList<NotifyReceiver>());

        if (!_actionsIds.get(id).get(action).contains(notifyReceiver))
            _actionsIds.get(id).get(action).add(notifyReceiver);

    }

    /**
     * Removes the receiver from every plain action list and from every id.
     */
    public void unregisterReceiver(NotifyReceiver notifyReceiver) {

        if (_actions != null) {
            for (String act : _actions.keySet()) {
                List<NotifyReceiver> lst = _actions.get(act);
                lst.remove(notifyReceiver);
            }
        }

        if (_actionsIds != null) {
            // copia das chaves, pois ids vazios sao removidos durante a iteracao
            for (String id : new ArrayList<String>(_actionsIds.keySet())) {
                unregisterReceiver(notifyReceiver, id);
            }
        }
    }

    /**
     * Drops every receiver for the action, both in the plain map and under each id.
     */
    public void unregisterReceivers(String action) {

        if (_actions != null) {
            if (_actions.containsKey((action)))
                _actions.remove(action);

        }

        if (_actionsIds != null) {
            // copia das chaves, pois ids vazios sao removidos durante a iteracao
            for (String id : new ArrayList<String>(_actionsIds.keySet())) {
                unregisterReceivers(action, id);
            }
        }
    }

    /**
     * Emptied action lists are dropped, and the id itself is dropped once it has no actions left;
     * the break stops iterating a map that is no longer registered.
     */
    public void unregisterReceiver(NotifyReceiver notifyReceiver, String id) {

        if (_actionsIds != null) {
            if (_actionsIds.containsKey(id)) {
                for (Iterator<Map.Entry<String, List<NotifyReceiver>>> it = _actionsIds.get(id).entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, List<NotifyReceiver>> entry = it.next();
                    List<NotifyReceiver> lst = entry.getValue();
                    lst.remove(notifyReceiver);
                    if (lst.size() == 0) {
                        it.remove();
                    }
                    if (_actionsIds.get(id).size() == 0) {
                        _actionsIds.remove(id);
                        break;
                    }
                }
            }
        }
    }


    public void unregisterReceivers(String action, String id) {

        if (_actionsIds != null) {
            if (_actionsIds.containsKey(id)) {
                _actionsIds.get(id).remove(action);

                if (_actionsIds.get(id).size() == 0) {
                    _actionsIds.remove(id);
                }
            }
        }
    }

    /**
     * If receiver A listens for action X under some id and B listens for X without an id,
     * broadcasting X calls only A. Ids that hold only other actions do not block the fallback.
     */
    public void sendBroadcast(String action, Intent intent) {

        boolean executou = false;

        if (_actionsIds != null && _actionsIds.size() > 0) {
            for (String id : new ArrayList<String>(_actionsIds.keySet())) {
                boolean ret = sendBroadcast(action, intent, id);
                // Once any id delivers, the flag stays true.
                if (ret) executou = ret;
            }
        }

        if (!executou && _actions != null && _actions.containsKey(action)) {
            // copia da lista, pois um receiver pode se desregistrar ao receber
            List<NotifyReceiver> lst = new ArrayList<NotifyReceiver>(_actions.get(action));
            for (NotifyReceiver notifyReceiver : lst) {

                try {
                    // A null intent is tolerated here and passed to receivers as null.
                    if (intent != null)
                        intent.setAction(action);

                    notifyReceiver.onReceive(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Delivers to one id only. It returns true when that id has at least one receiver for the
     * action, and the list copy lets a receiver unregister during delivery.
     */
    public boolean sendBroadcast(String action, Intent intent, String id) {

        boolean ret = false;

        if (_actionsIds != null && _actionsIds.containsKey(id) && _actionsIds.get(id).containsKey(action)) {
            List<NotifyReceiver> lst = new ArrayList<NotifyReceiver>(_actionsIds.get(id).get(action));
            for (NotifyReceiver notifyReceiver : lst) {
                if (!ret) ret = true;
                try {
                    intent.setAction(action);
                    notifyReceiver.onReceive(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

}
